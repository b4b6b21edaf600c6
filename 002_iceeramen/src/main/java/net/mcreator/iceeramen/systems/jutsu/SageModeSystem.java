/*
 * Runs five Sage Modes, each a Definition registered in a fixed order, as server-side state kept
 * under one key in an entity's persistent NBT. Players switch a mode on and off through
 * toggleMode. NPCs use activateForNpc, or maintainForNpc, which also writes a short lease that
 * waives chakra upkeep while it stays fresh. Every living update re-reads the state and drops it
 * if it fails to parse or its conditions lapse; otherwise it charges upkeep each second, refreshes
 * the speed modifier and schedules regeneration heals. The hurt handler scales damage by the
 * active mode's resistance, and login, logout, death, respawn, clone and dimension events clear
 * the state together with its speed modifier, summons and client visuals.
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
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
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
 * Every public static handler below is picked up from the Forge event bus for this mod id; none of
 * them needs registering elsewhere.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SageModeSystem {
    public static final String IMPERFECT_TOAD_REQUIREMENT_ID = "sage_imperfect_toad";
    public static final String PERFECT_TOAD_REQUIREMENT_ID = "sage_perfect_toad";
    public static final String SNAKE_REQUIREMENT_ID = "sage_snake";
    public static final String HASHIRAMA_REQUIREMENT_ID = "sage_hashirama";
    public static final String DRAGON_REQUIREMENT_ID = "sage_dragon";

    public static final double ACTIVATION_COST = 0.0D;
    /**
     * Charged when an entity's tick age is a multiple of 20, so an active mode costs 10 chakra for
     * each 20 ticks alive.
     */
    public static final double UPKEEP_PER_SECOND = 10.0D;
    /**
     * Written as a fixed cooldown on the mode's recorded slot whenever a player's mode ends with
     * applyCooldown true; at 20 ticks per second that is 240 seconds.
     */
    public static final int END_COOLDOWN_TICKS = 4_800;
    /**
     * Stored in every state compound; fromNbt rejects any other number, and the read then wipes
     * the state as malformed.
     */
    public static final int STATE_SCHEMA_VERSION = 1;
    /**
     * A maintenance lease expires this many ticks after it was written, and a lease that claims to
     * expire further ahead than that is rejected as invalid.
     */
    public static final int NPC_MAINTENANCE_LEASE_TICKS = 60;

    /**
     * The mere presence of this key means a mode may be active; readStateFailClosed decides
     * whether it parses.
     */
    private static final String ACTIVE_STATE_KEY = "iceeramen_sage_mode_state";
    /**
     * Removed whenever the state key is missing, malformed or cleared, so a lease never outlives
     * the mode it belongs to.
     */
    private static final String NPC_MAINTENANCE_LEASE_KEY =
        "iceeramen_sage_mode_npc_maintenance";
    private static final String NPC_LEASE_EXPIRES_AT_KEY = "expires_at";
    private static final int NPC_MAINTENANCE_LEASE_SCHEMA_VERSION = 1;
    private static final String VERSION_KEY = "version";
    private static final String REQUIREMENT_KEY = "requirement";
    private static final String ACTIVATION_TICK_KEY = "activation_tick";
    private static final String VISUAL_SEED_KEY = "visual_seed";
    private static final String SLOT_KEY = "slot";
    private static final String NEXT_REGEN_TICK_KEY = "next_regen_tick";

    /**
     * NBT type ids passed to the typed contains checks, so a field stored with the wrong type
     * counts as malformed rather than reading as a default value.
     */
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;

    /**
     * Fixed id of this system's movement speed modifier, letting later ticks find, compare and
     * remove it without tracking the modifier object.
     */
    private static final UUID MOVEMENT_SPEED_MODIFIER_ID =
        UUID.fromString("90875e63-032d-4d9a-bef5-8dff9154b9c1");

    /**
     * Insertion-ordered, so definitions() and every loop over the modes follow registration order.
     */
    private static final Map<String, Definition> BY_ID = new LinkedHashMap<>();

    static {
        // Arguments are display name, the unlock checked for players, the speed bonus as a
        // MULTIPLY_TOTAL fraction, the damage resistance fraction and the regeneration interval in
        // ticks. For example, Dragon gives +100% speed, takes 10% less damage and heals every 80
        // ticks.
        register(new Definition(IMPERFECT_TOAD_REQUIREMENT_ID,
            "Imperfect Toad Sage",
            "iceeramen:imperfect_toad_unlock", 0.45D, 0.04D, 160));
        register(new Definition(PERFECT_TOAD_REQUIREMENT_ID,
            "Perfect Toad Sage",
            "iceeramen:toad_sage_mode_unlock", 0.54D, 0.06D, 120));
        register(new Definition(SNAKE_REQUIREMENT_ID,
            "Snake Sage",
            "iceeramen:snake_sage_mode_unlock", 0.50D, 0.05D, 140));
        register(new Definition(HASHIRAMA_REQUIREMENT_ID,
            "Hashirama Sage",
            "iceeramen:hashirama_sage_mode_unlock", 0.704D, 0.08D, 100));
        register(new Definition(DRAGON_REQUIREMENT_ID,
            "Dragon Sage",
            "iceeramen:become_the_dragon", 1.00D, 0.10D, 80));
    }

    private SageModeSystem() {}

    public static List<Definition> definitions() {
        // Copies the values into a fresh list before wrapping it, so callers get a read-only
        // snapshot in registration order and cannot alter the registry.
        return Collections.unmodifiableList(new ArrayList<>(BY_ID.values()));
    }

    public static Definition getDefinition(String requirementId) {
        // Null and unknown ids both yield null; requireDefinition turns that into an exception.
        return requirementId == null ? null : BY_ID.get(requirementId);
    }

    public static Definition requireDefinition(String requirementId) {
        Definition definition = getDefinition(requirementId);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown Sage Mode requirement: " + requirementId + ".");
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
     * Toggles a player's mode from a cast: it validates the slot, turns the mode off if it is
     * already the active one, and otherwise checks the unlock, spends the cast cost, clears other
     * modes and starts this one.
     */
    public static boolean toggleMode(JutsuCastContext context, String requirementId) {
        Definition definition = requireDefinition(requirementId);
        JutsuCastContext castContext = JutsuCastContext.require(
            context, definition.getDisplayName() + " cast", requirementId);
        ServerPlayerEntity player = castContext.getPlayer();

        // Checked before the active test, so even switching off requires the cast to come from the
        // mode slot.
        if (!ShinobiBuildSystem.isModeSlot(castContext.getSlot())) {
            throw new IllegalArgumentException(definition.getDisplayName() + " must be assigned to the mode slot.");
        }

        // Switching off is never gated by the unlock or by chakra; it always ends with the full
        // end cooldown.
        if (isActiveMode(player, requirementId)) {
            return endActiveMode(player, true);
        }

        // The unlock is checked only when switching on; on failure the player gets a message and
        // nothing is spent.
        if (!definition.isUnlockedFor(player)) {
            ShinobiUnlockService.message(
                player,
                definition.getDisplayName() + " has not been earned from a Sage Mode Store roll or its hourly Sage boss's 1% reward roll."
            );
            return false;
        }

        JutsuRequirement requirement = requireModeRequirement(requirementId);
        // The cost comes from the live requirement entry; if spending fails, no state, visual or
        // cooldown changes.
        if (!castContext.spendChakra(requirement.getChakraCost())) {
            return false;
        }

        // Any other active mode is cleared before startMode overwrites the stored state with this
        // one.
        JutsuCombatService.clearOtherActiveModes(player, requirementId);
        startMode(player, definition, castContext.getSlot());
        return true;
    }

    /**
     * Always restarts the mode, even if the same mode is already on, so its activation tick,
     * visual seed and regen schedule reset. clearActiveMode also deletes any lease, so afterwards
     * upkeep comes from raw chakra until maintainForNpc writes a new lease.
     */
    public static boolean activateForNpc(LivingEntity entity, String requirementId) {
        Definition definition = requireDefinition(requirementId);
        requireServerLiving(entity, "NPC Sage Mode activation");
        if (entity instanceof PlayerEntity) {
            throw new IllegalArgumentException("NPC Sage Mode activation cannot be used for a player.");
        }

        // The previous mode is cleared and its visuals synced; startMode then sends the new
        // status.
        clearActiveMode(entity, true);
        startMode(entity, definition, 0);
        return true;
    }

    /**
     * Meant to be called repeatedly. Each call keeps this mode on without resetting it if it is
     * already the active one, and renews the lease to now plus 60 ticks. A dead or removed entity
     * is cleared instead, and the call returns false.
     */
    public static boolean maintainForNpc(LivingEntity entity, String requirementId) {
        Definition definition = requireDefinition(requirementId);
        requireServerLiving(entity, "NPC Sage Mode maintenance");
        if (entity instanceof PlayerEntity) {
            throw new IllegalArgumentException("NPC Sage Mode maintenance cannot be used for a player.");
        }
        if (!entity.func_70089_S() || entity.field_70128_L) {
            clearActiveMode(entity, true);
            return false;
        }

        // No state, or a different mode, means a full restart; the lease is written after the
        // restart because clearActiveMode deletes it.
        if (!isActiveMode(entity, requirementId)) {
            clearActiveMode(entity, true);
            startMode(entity, definition, 0);
        }

        // World time is clamped at zero so renewedNpcMaintenanceLeaseExpiry never sees a negative
        // value.
        long now = Math.max(0L, entity.field_70170_p.func_82737_E());
        writeNpcMaintenanceLease(
            entity,
            requirementId,
            renewedNpcMaintenanceLeaseExpiry(now)
        );
        return true;
    }

    /**
     * Adds the 60-tick lease length and saturates instead of overflowing: now 1000 gives 1060, and
     * any now above Long.MAX_VALUE minus 60 gives Long.MAX_VALUE.
     */
    static long renewedNpcMaintenanceLeaseExpiry(long now) {
        if (now < 0L) {
            throw new IllegalArgumentException("NPC Sage Mode maintenance time cannot be negative: " + now + ".");
        }

        return now > Long.MAX_VALUE - NPC_MAINTENANCE_LEASE_TICKS
            ? Long.MAX_VALUE
            : now + NPC_MAINTENANCE_LEASE_TICKS;
    }

    /**
     * Accepts only an expiry between now and the expiry a fresh renewal would give. With now 1000,
     * expiries 1000 to 1060 pass, while 999 has expired and 1070 lies further ahead than any
     * renewal could set.
     */
    static boolean isNpcMaintenanceLeaseWindowValid(long now, long expiresAt) {
        if (now < 0L || expiresAt < now) {
            return false;
        }

        return expiresAt <= renewedNpcMaintenanceLeaseExpiry(now);
    }

    /**
     * Both queries go through readStateFailClosed, so asking about an entity whose stored state is
     * malformed also wipes that state and its side effects.
     */
    public static boolean isActive(LivingEntity entity) {
        return getActiveDefinition(entity) != null;
    }

    public static boolean isActiveMode(LivingEntity entity, String requirementId) {
        Definition active = getActiveDefinition(entity);
        return active != null && active.getRequirementId().equals(requirementId);
    }

    public static Definition getActiveDefinition(LivingEntity entity) {
        ModeState state = readStateFailClosed(entity);
        return state == null ? null : state.definition;
    }

    /**
     * Returns the raw fraction, for example 0.54 for Perfect Toad; non-living entities and
     * entities with no mode get 0.
     */
    public static double getActiveMovementSpeedBonus(Entity entity) {
        if (!(entity instanceof LivingEntity)) {
            return 0.0D;
        }

        Definition active = getActiveDefinition((LivingEntity) entity);
        return active == null ? 0.0D : active.speedBonus;
    }

    /**
     * With no parseable state it still strips the speed modifier and every mode visual, then
     * returns false. Otherwise it clears everything and, if asked, sets the end cooldown on the
     * slot recorded in the state.
     */
    public static boolean endActiveMode(ServerPlayerEntity player, boolean applyCooldown) {
        requireServerLiving(player, "Sage Mode deactivation");
        ModeState state = readStateFailClosed(player);
        if (state == null) {
            removeMovementSpeed(player);
            ShinobiBuildSystem.reconcileDojutsuMovementSpeed(player);
            clearVisualStatuses(player, "");
            return false;
        }

        clearActiveMode(player, true);
        // The state was read before clearing, so the slot and requirement used for the cooldown
        // are the ones stored at activation.
        if (applyCooldown) {
            JutsuCombatService.setModernCooldownFixed(
                player,
                state.slot,
                requireModeRequirement(state.definition.requirementId),
                END_COOLDOWN_TICKS
            );
        }
        return true;
    }

    /**
     * Ends any active mode except the allowed one, with cooldown. A null allowed id never matches,
     * so it ends whatever mode is active.
     */
    public static boolean forceEndUnless(ServerPlayerEntity player, String allowedRequirementId) {
        Definition active = getActiveDefinition(player);
        if (active != null && !active.requirementId.equals(allowedRequirementId)) {
            return endActiveMode(player, true);
        }

        return false;
    }

    /**
     * Scales damage by one minus the resistance: 20 damage at 0.08 resistance becomes 18.4. NaN,
     * infinite or negative damage and resistance outside [0, 1) are rejected.
     */
    public static float applyResistance(float incomingDamage, double resistanceFraction) {
        if (!Float.isFinite(incomingDamage) || incomingDamage < 0.0F) {
            throw new IllegalArgumentException("Sage Mode damage must be finite and non-negative: "
                + incomingDamage + ".");
        }
        if (!Double.isFinite(resistanceFraction) || resistanceFraction < 0.0D || resistanceFraction >= 1.0D) {
            throw new IllegalArgumentException("Sage Mode resistance must be in [0, 1): "
                + resistanceFraction + ".");
        }

        return (float) (incomingDamage * (1.0D - resistanceFraction));
    }

    /**
     * Returns the first tick on the schedule that is strictly after now, skipping missed intervals
     * instead of catching up. Previous 100, now 250 and interval 80 give 2 intervals and 260;
     * previous equal to now gives now plus one interval. A previous tick already in the future is
     * returned unchanged.
     */
    public static long advanceNextRegenTick(long previousTick, long now, int intervalTicks) {
        if (previousTick < 0L || now < 0L || intervalTicks <= 0) {
            throw new IllegalArgumentException("Sage Mode regeneration schedule requires non-negative ticks and a positive interval.");
        }
        if (previousTick > now) {
            return previousTick;
        }

        long intervals = ((now - previousTick) / intervalTicks) + 1L;
        long advanced = previousTick + intervals * intervalTicks;
        // A sum that overflowed into the negative range is replaced by Long.MAX_VALUE, which
        // leaves regeneration scheduled at the largest tick value.
        return advanced < 0L ? Long.MAX_VALUE : advanced;
    }

    /**
     * Per-tick driver on the server. It validates or wipes the state, repairs the clock, checks
     * the NPC lease, refreshes visuals, charges upkeep and refreshes speed every 20 ticks of age,
     * and heals when the regen tick is reached.
     */
    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity living = event.getEntityLiving();
        // Client-side copies of entities are skipped; state, upkeep and healing are handled only
        // on the server.
        if (living == null || living.field_70170_p == null || living.field_70170_p.field_72995_K) {
            return;
        }

        ModeState state = readStateFailClosed(living);
        if (state == null) {
            // Entities without a mode are swept for a leftover modifier or visual every 20 ticks;
            // dojutsu speed is reconciled only when a modifier was actually removed.
            if (living.field_70173_aa % 20 == 0) {
                if (removeMovementSpeed(living)) {
                    ShinobiBuildSystem.reconcileDojutsuMovementSpeed(living);
                }
                clearVisualStatuses(living, "");
            }
            return;
        }
        // A dead, removed or spectating entity loses its mode without a cooldown.
        if (!living.func_70089_S() || living.field_70128_L || living.func_175149_v()) {
            clearActiveMode(living, true);
            return;
        }
        if (living instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) living;
            // A player whose unlock is gone, or whose build no longer reports this mode at slot 7,
            // has the mode ended with the cooldown.
            if (!state.definition.isUnlockedFor(player)
                || !ShinobiBuildSystem.hasCombatSlotAssignment(
                    player, 7, state.definition.requirementId)) {
                endActiveMode(player, true);
                return;
            }
        }

        long now = Math.max(0L, living.field_70170_p.func_82737_E());
        // Repairs a stored clock that lies ahead of world time: an activation after now, or a
        // regen tick more than one interval away. Activation 5000 with now 3000 becomes activation
        // 3000, with the next regen at 3000 plus the interval.
        if (state.activationTick > now || state.nextRegenTick > now + state.definition.regenIntervalTicks) {
            state = state.withRepairedClock(now);
            writeState(living, state);
        }

        // Players always stay ABSENT; the lease is consulted only for non-players.
        NpcMaintenanceLeaseStatus npcLease = NpcMaintenanceLeaseStatus.ABSENT;
        if (!(living instanceof ServerPlayerEntity)) {
            npcLease = readNpcMaintenanceLeaseStatus(
                living, state.definition.requirementId, now);
            // A malformed lease, one for another mode, or one that has expired or lies too far
            // ahead ends the NPC's mode; an absent lease falls through to normal upkeep.
            if (npcLease == NpcMaintenanceLeaseStatus.INVALID) {
                clearActiveMode(living, true);
                return;
            }
        }

        // Reissues the visual when it is missing or its amplifier has changed, for example when a
        // Perfect Toad player gains the frog kumite unlock mid-mode and the amplifier goes from 0
        // to 1.
        if (!StatusController.isActive(living, state.definition.requirementId)
            || StatusController.getAmplifier(living, state.definition.requirementId)
            != visualAmplifier(living, state.definition.requirementId)) {
            activateVisualStatus(living, state.definition.requirementId);
        }

        if (living.field_70173_aa % 20 == 0) {
            if (living instanceof ServerPlayerEntity) {
                ServerPlayerEntity player = (ServerPlayerEntity) living;
                // If the player cannot pay, this handler only sends the message and returns,
                // skipping the speed refresh and the regeneration check for this tick.
                if (!JutsuCombatService.spendModeUpkeep(
                    player, UPKEEP_PER_SECOND, "Sage Mode upkeep")) {
                    ShinobiUnlockService.message(
                        player, state.definition.displayName + " ended: not enough chakra for upkeep.");
                    return;
                }
            } else {
                String sourceId = "NPC Sage Mode upkeep";
                // An NPC with a valid lease pays nothing. Without one it must pay 10 raw chakra
                // and still have more than zero left, or its mode is cleared.
                if (npcLease != NpcMaintenanceLeaseStatus.VALID
                    && (!JutsuCombatService.spendRawChakra(
                        living, UPKEEP_PER_SECOND, sourceId)
                        || JutsuCombatService.getRawChakra(living, sourceId) <= 0.0D)) {
                    clearActiveMode(living, true);
                    return;
                }
            }

            // Reapplied every 20 ticks so a removed or altered modifier comes back;
            // applyMovementSpeed does nothing when the modifier already matches.
            applyMovementSpeed(living, state.definition);
        }

        // The schedule advances even when no heal happens, so a full-health or zero-health entity
        // does not build up pending heals.
        if (now >= state.nextRegenTick) {
            if (living.func_110143_aJ() > 0.0F && living.func_110143_aJ() < living.func_110138_aP()) {
                ServerHealingService.healModeRegeneration(
                    living, ServerHealingService.Source.SAGE_MODE_REGENERATION);
            }
            writeState(
                living,
                state.withNextRegenTick(
                    advanceNextRegenTick(state.nextRegenTick, now, state.definition.regenIntervalTicks))
            );
        }
    }

    /**
     * Runs at the lowest priority so the reduction applies to the amount left after other
     * handlers; canceled events are not delivered and are checked again below.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntityLiving();
        // Zero or negative amounts, client-side hurts and sources excluded by canReduceDamage keep
        // their full damage.
        if (victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K
            || event.isCanceled() || event.getAmount() <= 0.0F
            || !canReduceDamage(event.getSource())) {
            return;
        }

        Definition active = getActiveDefinition(victim);
        if (active != null) {
            event.setAmount(applyResistance(event.getAmount(), active.resistanceFraction));
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity living = event.getEntityLiving();
        // Death clears the mode on the server with no cooldown.
        if (living != null && living.field_70170_p != null && !living.field_70170_p.field_72995_K) {
            clearActiveMode(living, true);
        }
    }

    /**
     * Logging out ends the mode with the cooldown, so the cooldown is set before the player
     * leaves.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            endActiveMode((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    /**
     * A player is ended with the cooldown before changing dimension; any other living entity is
     * simply cleared.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayerEntity) {
            endActiveMode((ServerPlayerEntity) event.getEntity(), true);
        } else if (event.getEntity() instanceof LivingEntity) {
            clearActiveMode((LivingEntity) event.getEntity(), true);
        }
    }

    /**
     * Called again once the dimension change is done; if the earlier travel handler already ended
     * the mode, this only sweeps modifier and visuals and returns false.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            endActiveMode((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    /**
     * Both the old and the new player entity are cleared, so no state or summon carries across a
     * clone.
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
     * Respawn and login clear without a cooldown, dropping any state that is still stored for the
     * player.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearActiveMode((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearActiveMode((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    /**
     * Sends the new viewer one status per mode, true only for the target's active mode, so the
     * viewer starts with no stale mode visual.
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
                active != null && active.requirementId.equals(definition.requirementId),
                visualAmplifier(target, definition.requirementId)
            );
        }
    }

    /**
     * Players must use the mode slot and NPCs slot 0, the same rule fromNbt enforces. The state is
     * written first, then other mode visuals are cleared, this one is shown, speed is applied and
     * dojutsu speed is reconciled.
     */
    private static void startMode(LivingEntity entity, Definition definition, int slot) {
        requireServerLiving(entity, "Sage Mode activation");
        if (entity instanceof ServerPlayerEntity && !ShinobiBuildSystem.isModeSlot(slot)) {
            throw new IllegalArgumentException("Player Sage Mode activation requires the mode slot.");
        }
        if (!(entity instanceof ServerPlayerEntity) && slot != 0) {
            throw new IllegalArgumentException("NPC Sage Mode activation uses synthetic slot zero.");
        }

        long now = Math.max(0L, entity.field_70170_p.func_82737_E());
        // The first regeneration is due one interval after activation, and the visual seed comes
        // from the entity's own random generator.
        ModeState state = new ModeState(
            definition,
            now,
            entity.func_70681_au().nextLong(),
            slot,
            now + definition.regenIntervalTicks
        );
        writeState(entity, state);

        clearVisualStatuses(entity, definition.requirementId);
        activateVisualStatus(entity, definition.requirementId);
        applyMovementSpeed(entity, definition);
        ShinobiBuildSystem.reconcileDojutsuMovementSpeed(entity);
    }

    /**
     * Tears down a mode in a fixed order: state key, the owner's Sage summons, lease, speed
     * modifier, dojutsu reconcile, then visuals. A null entity is ignored. With syncVisuals false
     * the statuses are cleared without sending packets; every caller here passes true.
     */
    private static void clearActiveMode(LivingEntity entity, boolean syncVisuals) {
        if (entity == null) {
            return;
        }

        entity.getPersistentData().func_82580_o(ACTIVE_STATE_KEY);
        // Release the Sage summons owned by this entity.
        GamakichiSummons.ownerCleanup(entity);
        WoodGolemSummons.ownerCleanup(entity);
        GamabuntaSummons.ownerCleanup(entity);
        MandaSummons.ownerCleanup(entity);
        DragonSageSummons.ownerCleanup(entity);
        entity.getPersistentData().func_82580_o(NPC_MAINTENANCE_LEASE_KEY);
        removeMovementSpeed(entity);
        ShinobiBuildSystem.reconcileDojutsuMovementSpeed(entity);
        clearVisualStatuses(entity, "", syncVisuals);
    }

    /**
     * Damage is never reduced for soul removal, frog kumite punches, three specific vanilla
     * sources, or sources whose func_76357_e flag is set.
     */
    private static boolean canReduceDamage(DamageSource source) {
        return source != null
            && !ElementalJutsuDamage.isSoulRemoval(source)
            && !FrogKumiteSystem.isPunch(source, null)
            && source != DamageSource.field_76380_i
            && source != DamageSource.field_76366_f
            && source != DamageSource.field_76369_e
            && !source.func_76357_e();
    }

    /**
     * Applies the mode's speed bonus as a MULTIPLY_TOTAL modifier, so 0.45 multiplies the entity's
     * total movement speed by 1.45. Entities without the attribute are skipped.
     */
    private static void applyMovementSpeed(LivingEntity entity, Definition definition) {
        ModifiableAttributeInstance attribute =
            entity.func_110148_a(Attributes.field_233821_d_);
        if (attribute == null) {
            return;
        }

        AttributeModifier existing = attribute.func_111127_a(MOVEMENT_SPEED_MODIFIER_ID);
        // Skips the update when the existing modifier already has this amount, within 1e-7, and
        // this operation, so the every-20-ticks refresh does not churn the attribute.
        if (existing != null
            && Math.abs(existing.func_111164_d() - definition.speedBonus) < 0.0000001D
            && existing.func_220375_c() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
            return;
        }

        // The old modifier with the same id is removed first because vanilla refuses to add a
        // modifier whose id is already present.
        attribute.func_188479_b(MOVEMENT_SPEED_MODIFIER_ID);
        attribute.func_233769_c_(new AttributeModifier(
            MOVEMENT_SPEED_MODIFIER_ID,
            "Sage Mode Movement Speed",
            definition.speedBonus,
            AttributeModifier.Operation.MULTIPLY_TOTAL
        ));
    }

    /**
     * Returns true only when a modifier was found and removed; onLivingUpdate uses this to decide
     * whether dojutsu speed needs reconciling.
     */
    private static boolean removeMovementSpeed(LivingEntity entity) {
        if (entity == null) {
            return false;
        }

        ModifiableAttributeInstance attribute =
            entity.func_110148_a(Attributes.field_233821_d_);
        if (attribute != null && attribute.func_111127_a(MOVEMENT_SPEED_MODIFIER_ID) != null) {
            attribute.func_188479_b(MOVEMENT_SPEED_MODIFIER_ID);
            return true;
        }

        return false;
    }

    private static void activateVisualStatus(LivingEntity entity, String requirementId) {
        // A duration of -1 keeps the visual status until this system clears it.
        StatusController.activate(
            entity, requirementId, -1, visualAmplifier(entity, requirementId), "sage_mode"
        );
        sendStatusVisual(entity, requirementId, true);
    }

    /**
     * Amplifier 1 is used only for Perfect Toad, for any non-player or for a player with the frog
     * kumite unlock; every other case gets 0.
     */
    private static int visualAmplifier(LivingEntity entity, String requirementId) {
        return PERFECT_TOAD_REQUIREMENT_ID.equals(requirementId)
            && (!(entity instanceof ServerPlayerEntity)
                || ShinobiUnlockService.hasUnlock(entity, "iceeramen:frog_kumite_unlock"))
            ? 1 : 0;
    }

    private static void clearVisualStatuses(LivingEntity entity, String allowedRequirementId) {
        clearVisualStatuses(entity, allowedRequirementId, true);
    }

    /**
     * Clears every mode status except the allowed id. Definition ids are never empty, so passing
     * an empty string clears all five. A packet goes out only for statuses that were active, and
     * only when syncVisuals is true.
     */
    private static void clearVisualStatuses(
        LivingEntity entity, String allowedRequirementId, boolean syncVisuals
    ) {
        for (Definition definition : BY_ID.values()) {
            if (!definition.requirementId.equals(allowedRequirementId)) {
                boolean wasActive = StatusController.isActive(entity, definition.requirementId);
                StatusController.clear(entity, definition.requirementId);
                if (syncVisuals && wasActive) {
                    sendStatusVisual(entity, definition.requirementId, false);
                }
            }
        }
    }

    private static void sendStatusVisual(LivingEntity entity, String statusId, boolean active) {
        // Nothing is sent from the client side or for entities whose id is not positive.
        if (entity.field_70170_p == null || entity.field_70170_p.field_72995_K || entity.func_145782_y() <= 0) {
            return;
        }

        IceeMenuNetwork.sendStatusVisual(
            entity, statusId, active,
            active ? visualAmplifier(entity, statusId) : 0
        );
    }

    private static JutsuRequirement requireModeRequirement(String requirementId) {
        JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
        // The registry entry must exist and be a "mode" slot type; cost and cooldown both come
        // from it.
        if (requirement == null || !"mode".equals(requirement.getSlotType())) {
            throw new IllegalStateException("Missing live Sage Mode requirement: " + requirementId + ".");
        }

        return requirement;
    }

    /**
     * Treats any unreadable state as no mode. A wrong tag type, a missing or mistyped field,
     * another version, an unknown id, negative ticks or a bad slot all end in the catch block,
     * which strips the state and its side effects and returns null.
     */
    private static ModeState readStateFailClosed(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        net.minecraft.nbt.CompoundNBT data = entity.getPersistentData();
        // With no state key, any lease is removed as well, so a lease never outlives its state.
        if (!data.func_74764_b(ACTIVE_STATE_KEY)) {
            data.func_82580_o(NPC_MAINTENANCE_LEASE_KEY);
            return null;
        }

        try {
            if (!data.func_150297_b(ACTIVE_STATE_KEY, TAG_COMPOUND)) {
                throw new IllegalStateException("Sage Mode state must be a compound tag.");
            }
            return ModeState.fromNbt(
                data.func_74775_l(ACTIVE_STATE_KEY),
                entity instanceof ServerPlayerEntity
            );
        } catch (RuntimeException malformedState) {
            data.func_82580_o(ACTIVE_STATE_KEY);
            data.func_82580_o(NPC_MAINTENANCE_LEASE_KEY);
            removeMovementSpeed(entity);
            ShinobiBuildSystem.reconcileDojutsuMovementSpeed(entity);
            clearVisualStatuses(entity, "");
            return null;
        }
    }

    /**
     * Replaces any previous lease with one holding the schema version, the mode id and the expiry
     * tick.
     */
    private static void writeNpcMaintenanceLease(
        LivingEntity entity, String requirementId, long expiresAt
    ) {
        net.minecraft.nbt.CompoundNBT lease = new net.minecraft.nbt.CompoundNBT();
        lease.func_74768_a("version", NPC_MAINTENANCE_LEASE_SCHEMA_VERSION);
        lease.func_74778_a(REQUIREMENT_KEY, requirementId);
        lease.func_74772_a(NPC_LEASE_EXPIRES_AT_KEY, expiresAt);
        entity.getPersistentData().func_218657_a(NPC_MAINTENANCE_LEASE_KEY, lease);
    }

    /**
     * ABSENT when no lease key exists and VALID when every check passes; anything else deletes the
     * lease and reports INVALID, which leads onLivingUpdate to clear the mode.
     */
    private static NpcMaintenanceLeaseStatus readNpcMaintenanceLeaseStatus(
        LivingEntity entity, String activeRequirementId, long now
    ) {
        net.minecraft.nbt.CompoundNBT data = entity.getPersistentData();
        if (!data.func_74764_b(NPC_MAINTENANCE_LEASE_KEY)) {
            return NpcMaintenanceLeaseStatus.ABSENT;
        }

        try {
            if (!data.func_150297_b(NPC_MAINTENANCE_LEASE_KEY, TAG_COMPOUND)) {
                throw new IllegalStateException(
                    "NPC Sage Mode maintenance lease must be a compound tag.");
            }

            net.minecraft.nbt.CompoundNBT lease =
                data.func_74775_l(NPC_MAINTENANCE_LEASE_KEY);
            ModeState.requireTag(lease, VERSION_KEY, TAG_INT);
            ModeState.requireTag(lease, REQUIREMENT_KEY, TAG_STRING);
            ModeState.requireTag(lease, NPC_LEASE_EXPIRES_AT_KEY, TAG_LONG);

            // The lease must have the current version, name the mode that is active, and pass the
            // window check; a lease left over from another mode is therefore invalid.
            if (lease.func_74762_e(VERSION_KEY) != NPC_MAINTENANCE_LEASE_SCHEMA_VERSION
                || !activeRequirementId.equals(lease.func_74779_i(REQUIREMENT_KEY))
                || !isNpcMaintenanceLeaseWindowValid(
                    now, lease.func_74763_f(NPC_LEASE_EXPIRES_AT_KEY))) {
                throw new IllegalStateException(
                    "NPC Sage Mode maintenance lease is invalid or expired.");
            }
            return NpcMaintenanceLeaseStatus.VALID;
        } catch (RuntimeException malformedLease) {
            data.func_82580_o(NPC_MAINTENANCE_LEASE_KEY);
            return NpcMaintenanceLeaseStatus.INVALID;
        }
    }

    private static void writeState(LivingEntity entity, ModeState state) {
        // Overwrites the whole compound, so each field change builds a new ModeState first.
        entity.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, state.toNbt());
    }

    /**
     * Server-side guard used by every path that writes state; a client-side or world-less entity
     * throws instead of being silently ignored.
     */
    private static void requireServerLiving(LivingEntity entity, String source) {
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(source + " requires a server living entity with a world.");
        }
    }

    private static void register(Definition definition) {
        // A repeated id makes the static initializer throw, so registration mistakes fail when the
        // class loads.
        if (BY_ID.put(definition.requirementId, definition) != null) {
            throw new IllegalStateException("Duplicate Sage Mode definition: " + definition.requirementId + ".");
        }
    }

    /**
     * Immutable balance record for one mode, validated when it is built so the speed, resistance
     * and regen code never sees out-of-range values.
     */
    public static final class Definition {
        private final String requirementId;
        private final String displayName;
        private final String unlockId;
        private final double speedBonus;
        private final double resistanceFraction;
        private final int regenIntervalTicks;

        private Definition(
            String requirementId,
            String displayName,
            String unlockId,
            double speedBonus,
            double resistanceFraction,
            int regenIntervalTicks
        ) {
            // Ids and the display name must be non-null and non-empty; clearVisualStatuses relies
            // on no id being empty.
            if (requirementId == null || requirementId.isEmpty()
                || displayName == null || displayName.isEmpty()
                || unlockId == null || unlockId.isEmpty()) {
                throw new IllegalArgumentException("Sage Mode definition requires stable ids and a display name.");
            }
            // Speed must be finite and non-negative, resistance within [0, 1) as applyResistance
            // requires, and the regen interval positive as advanceNextRegenTick requires.
            if (!Double.isFinite(speedBonus) || speedBonus < 0.0D
                || !Double.isFinite(resistanceFraction)
                || resistanceFraction < 0.0D
                || resistanceFraction >= 1.0D
                || regenIntervalTicks <= 0) {
                throw new IllegalArgumentException("Sage Mode definition contains invalid balance values.");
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
         * Players only; NPC paths never check unlocks.
         */
        private boolean isUnlockedFor(ServerPlayerEntity player) {
            return ShinobiUnlockService.hasUnlock(player, unlockId);
        }
    }

    /**
     * Outcome of reading an NPC's lease: no lease, a lease that waives upkeep, or a bad lease that
     * ends the mode.
     */
    private enum NpcMaintenanceLeaseStatus {
        ABSENT,
        VALID,
        INVALID
    }

    /**
     * Immutable snapshot of a running mode as stored in NBT; changes are made by building a new
     * instance and calling writeState.
     */
    private static final class ModeState {
        private final Definition definition;
        private final long activationTick;
        private final long visualSeed;
        private final int slot;
        private final long nextRegenTick;

        private ModeState(
            Definition definition,
            long activationTick,
            long visualSeed,
            int slot,
            long nextRegenTick
        ) {
            this.definition = definition;
            this.activationTick = activationTick;
            this.visualSeed = visualSeed;
            this.slot = slot;
            this.nextRegenTick = nextRegenTick;
        }

        private net.minecraft.nbt.CompoundNBT toNbt() {
            net.minecraft.nbt.CompoundNBT state = new net.minecraft.nbt.CompoundNBT();
            state.func_74768_a(VERSION_KEY, STATE_SCHEMA_VERSION);
            state.func_74778_a(REQUIREMENT_KEY, definition.requirementId);
            state.func_74772_a(ACTIVATION_TICK_KEY, activationTick);
            state.func_74772_a(VISUAL_SEED_KEY, visualSeed);
            state.func_74768_a(SLOT_KEY, slot);
            state.func_74772_a(NEXT_REGEN_TICK_KEY, nextRegenTick);
            return state;
        }

        /**
         * Requires all six typed fields before reading any of them, then checks the version,
         * resolves the id against the registry and rejects negative ticks. Any failure is thrown
         * for readStateFailClosed to handle.
         */
        private static ModeState fromNbt(net.minecraft.nbt.CompoundNBT state, boolean playerOwned) {
            requireTag(state, VERSION_KEY, TAG_INT);
            requireTag(state, REQUIREMENT_KEY, TAG_STRING);
            requireTag(state, ACTIVATION_TICK_KEY, TAG_LONG);
            requireTag(state, VISUAL_SEED_KEY, TAG_LONG);
            requireTag(state, SLOT_KEY, TAG_INT);
            requireTag(state, NEXT_REGEN_TICK_KEY, TAG_LONG);

            int version = state.func_74762_e(VERSION_KEY);
            if (version != STATE_SCHEMA_VERSION) {
                throw new IllegalStateException("Unsupported Sage Mode state version: " + version + ".");
            }

            Definition definition = requireDefinition(state.func_74779_i(REQUIREMENT_KEY));
            long activationTick = state.func_74763_f(ACTIVATION_TICK_KEY);
            long nextRegenTick = state.func_74763_f(NEXT_REGEN_TICK_KEY);
            if (activationTick < 0L || nextRegenTick < 0L) {
                throw new IllegalStateException("Sage Mode state ticks cannot be negative.");
            }

            int slot = state.func_74762_e(SLOT_KEY);
            // Player-owned state must hold a mode slot, NPC state exactly 0, matching the rule in
            // startMode.
            if (playerOwned ? !ShinobiBuildSystem.isModeSlot(slot) : slot != 0) {
                throw new IllegalStateException("Sage Mode state contains invalid combat slot " + slot + ".");
            }

            return new ModeState(
                definition,
                activationTick,
                state.func_74763_f(VISUAL_SEED_KEY),
                slot,
                nextRegenTick
            );
        }

        private ModeState withNextRegenTick(long nextTick) {
            return new ModeState(
                definition, activationTick, visualSeed, slot, nextTick);
        }

        /**
         * Restarts both clocks from now while keeping the mode, visual seed and slot, so the next
         * heal is one interval away.
         */
        private ModeState withRepairedClock(long now) {
            return new ModeState(
                definition,
                now,
                visualSeed,
                slot,
                now + definition.regenIntervalTicks
            );
        }

        /**
         * Shared by the state and lease readers; a missing field and a field of another tag type
         * both fail the check.
         */
        private static void requireTag(net.minecraft.nbt.CompoundNBT state, String key, int type) {
            if (!state.func_150297_b(key, type)) {
                throw new IllegalStateException("Sage Mode state is missing typed field '" + key + "'.");
            }
        }
    }
}
