/*
 * Runs a toggleable combat mode for server players. The whole active state lives in one versioned
 * compound under the player's persistent data: a present, valid compound means active, and a
 * malformed one is wiped and treated as inactive. toggleMode starts or ends the mode from the mode
 * slot. The player tick handler keeps the speed modifier, status visual and periodic healing in
 * step with that compound, and the hurt handler scales incoming damage while it exists. Death,
 * respawn, clone and login clear it without a cooldown, while logout and dimension changes go
 * through endActiveMode, which also sets the end cooldown on the slot stored in the state.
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
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TenseiganChakraModeSystem {
    public static final String REQUIREMENT_ID = "tenseigan_chakra_mode";

    public static final double ACTIVATION_COST = 500.0D;
    /**
     * Cooldown applied to the stored slot when the mode ends with applyCooldown set: 4800 ticks,
     * which is four minutes at 20 ticks per second.
     */
    public static final int END_COOLDOWN_TICKS = 4800;
    /**
     * Used as a MULTIPLY_TOTAL amount, so the final speed is multiplied by 1 + 1.75. For example,
     * a 0.1 speed becomes 0.275.
     */
    public static final double MOVEMENT_SPEED_BONUS = 1.75D;
    public static final double DAMAGE_RESISTANCE_FRACTION = 0.08D;
    /**
     * Ticks between healing attempts. The first attempt is scheduled this far after activation.
     */
    public static final int REGEN_INTERVAL_TICKS = 100;
    public static final int STATE_SCHEMA_VERSION = 1;

    private static final String ACTIVE_STATE_KEY = "iceeramen_tenseigan_chakra_mode_state";
    private static final String VERSION_KEY = "version";
    private static final String REQUIREMENT_KEY = "requirement";
    private static final String ACTIVATION_TICK_KEY = "activation_tick";
    private static final String VISUAL_SEED_KEY = "visual_seed";
    private static final String SLOT_KEY = "slot";
    private static final String NEXT_REGEN_TICK_KEY = "next_regen_tick";
    /**
     * Standard NBT type ids for int, long, string and compound. They let typed contains checks
     * reject a key that holds the wrong kind of tag.
     */
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;
    /**
     * Fixed id, so the modifier can be found, compared and removed across ticks and sessions
     * without tracking the instance.
     */
    private static final UUID MOVEMENT_SPEED_MODIFIER_ID =
            UUID.fromString("0939e22a-056c-48f1-9de0-f05d5fe8d846");

    private TenseiganChakraModeSystem() {}

    public static UUID getMovementSpeedModifierId() {
        return MOVEMENT_SPEED_MODIFIER_ID;
    }

    /** Ordinary walking speed x 2.75: base + 1.75 total attribute multiplier. */
    static double movementSpeedMultiplier() {
        return 1.0D + MOVEMENT_SPEED_BONUS;
    }

    /**
     * Compares only amount, within 1e-7, and operation; the caller has already looked the modifier
     * up by its id. A null result means no modifier is present, so it counts as not exact.
     */
    static boolean isExactMovementSpeedModifier(AttributeModifier modifier) {
        return modifier != null
                && Math.abs(modifier.func_111164_d() - MOVEMENT_SPEED_BONUS) < 1.0E-7D
                && modifier.func_220375_c() == AttributeModifier.Operation.MULTIPLY_TOTAL;
    }

    /**
     * Order matters: the active check comes first, so turning the mode off needs neither unlocks
     * nor chakra. The unlock check runs before any chakra is spent. Other modes are cleared only
     * after the spend succeeds, so a failed spend leaves them running. The charged cost comes from
     * the registry requirement, and requireRequirement throws before any spend if that entry is
     * missing or not a mode.
     */
    public static boolean toggleMode(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(
                context, "Tenseigan Chakra Mode cast", REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        // The mode may only be bound to a mode slot; any other slot is a caller error rather than
        // a silent failure.
        if (!ShinobiBuildSystem.isModeSlot(castContext.getSlot())) {
            throw new IllegalArgumentException(
                    "Tenseigan Chakra Mode must be assigned to the mode slot.");
        }

        if (isActive(player)) {
            return endActiveMode(player, true);
        }
        if (!hasRequiredUnlocks(player)) {
            ShinobiUnlockService.message(player,
                    "Tenseigan Chakra Mode requires Tenseigan and ten lifetime Hyuga rolls.");
            return false;
        }

        JutsuRequirement requirement = requireRequirement();
        if (!castContext.spendChakra(requirement.getChakraCost())) return false;
        JutsuCombatService.clearOtherActiveModes(player, REQUIREMENT_ID);
        startMode(player, castContext.getSlot());
        return true;
    }

    /**
     * Delegates to readStateFailClosed, so non-players, client players and malformed state all
     * read as inactive. A malformed tag is also cleared as a side effect.
     */
    public static boolean isActive(Entity entity) {
        return entity instanceof LivingEntity && readStateFailClosed((LivingEntity) entity) != null;
    }

    /**
     * Clears the modifier, status and tag even when no valid state exists, which sweeps leftovers.
     * Returns true only when a valid state was found. The cooldown goes on the slot recorded at
     * activation, not the slot currently used. Throws for a null or client-side player.
     */
    public static boolean endActiveMode(ServerPlayerEntity player, boolean applyCooldown) {
        requireServerPlayer(player, "Tenseigan Chakra Mode deactivation");
        ModeState state = readStateFailClosed(player);
        if (state == null) {
            clearLocalState(player, true);
            return false;
        }
        clearLocalState(player, true);
        if (applyCooldown) {
            JutsuCombatService.setModernCooldownFixed(
                    player, state.slot, requireRequirement(), END_COOLDOWN_TICKS);
        }
        return true;
    }

    /**
     * Returns false without side effects when the allowed id is this mode's own id or the mode is
     * not active. Otherwise it ends the mode with the cooldown.
     */
    public static boolean forceEndUnless(ServerPlayerEntity player, String allowedRequirementId) {
        return !REQUIREMENT_ID.equals(allowedRequirementId) && isActive(player)
                && endActiveMode(player, true);
    }

    public static float applyResistance(float incomingDamage) {
        return SageModeSystem.applyResistance(incomingDamage, DAMAGE_RESISTANCE_FRACTION);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the END phase, and only on the server side of a world.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayerEntity)
                || event.player.field_70170_p == null
                || event.player.field_70170_p.field_72995_K) {
            return;
        }

        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        ModeState state = readStateFailClosed(player);
        if (state == null) {
            // With no state, the speed modifier and status are swept every 20 ticks to remove
            // leftovers. clearVisualStatus only sends a packet when the status was actually on, so
            // this sweep does not spam packets.
            if (player.field_70173_aa % 20 == 0) {
                removeMovementSpeed(player);
                clearVisualStatus(player, true);
            }
            return;
        }

        // Ends the mode, with its cooldown, when the player is dead, removed or a spectator, has
        // lost either unlock, or combat slot 7 no longer holds this requirement.
        if (!player.func_70089_S()
                || player.field_70128_L
                || player.func_175149_v()
                || !hasRequiredUnlocks(player)
                || !REQUIREMENT_ID.equals(ShinobiBuildSystem.getCombatSlot(player, 7))) {
            endActiveMode(player, true);
            return;
        }

        // Game time is clamped at 0 so the stored ticks never go negative, which fromNbt would
        // reject.
        long now = Math.max(0L, player.field_70170_p.func_82737_E());
        // Repairs a clock that has moved backwards. For example, with now = 1000 and nextRegenTick
        // = 1500, 1500 > 1100, so activation becomes 1000 and the next heal 1100. A nextRegenTick
        // of up to now + 100 is left alone.
        if (state.activationTick > now || state.nextRegenTick > now + REGEN_INTERVAL_TICKS) {
            state = state.withRepairedClock(now);
            writeState(player, state);
        }

        // Reapplies the status visual whenever something else cleared it. The speed modifier is
        // only rechecked every 20 ticks.
        if (!StatusController.isActive(player, REQUIREMENT_ID)) activateVisualStatus(player);
        if (player.field_70173_aa % 20 == 0) applyMovementSpeed(player);

        if (now >= state.nextRegenTick) {
            // Heals only a living player who is below max health. The schedule still advances at
            // full health, so missed heals do not pile up.
            if (player.func_110143_aJ() > 0.0F
                    && player.func_110143_aJ() < player.func_110138_aP()) {
                ServerHealingService.healModeRegeneration(player,
                        ServerHealingService.Source.TENSEIGAN_CHAKRA_MODE_REGENERATION);
            }
            writeState(player, state.withNextRegenTick(SageModeSystem.advanceNextRegenTick(
                    state.nextRegenTick, now, REGEN_INTERVAL_TICKS)));
        }
    }

    /**
     * LOWEST priority makes this run after other hurt handlers, so the resistance scales the
     * amount they left. Canceled events, zero or negative damage, and excluded sources pass
     * unchanged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)
                || event.getEntityLiving().field_70170_p == null
                || event.getEntityLiving().field_70170_p.field_72995_K
                || event.isCanceled()
                || event.getAmount() <= 0.0F
                || !canReduceDamage(event.getSource())) return;

        if (isActive(event.getEntityLiving())) {
            event.setAmount(applyResistance(event.getAmount()));
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Death clears the state without setting the cooldown.
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            clearLocalState((ServerPlayerEntity) event.getEntityLiving(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            // Logging out ends the mode with the cooldown, so reconnecting cannot skip it.
            endActiveMode((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    /**
     * Both the travel event and the changed event end the mode. Once the first has cleared the
     * state, the second finds none and only repeats the cleanup.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayerEntity) {
            endActiveMode((ServerPlayerEntity) event.getEntity(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            endActiveMode((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Clears both the old and the new player object, so neither carries the mode's tag,
        // modifier or status.
        if (event.getOriginal() instanceof ServerPlayerEntity) {
            clearLocalState((ServerPlayerEntity) event.getOriginal(), true);
        }
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearLocalState((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn and login both start from a cleared state with no cooldown.
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearLocalState((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearLocalState((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Sends the tracking player the target's current on or off visual, so an entity that
        // enters view shows the right state.
        if (event.getPlayer() instanceof ServerPlayerEntity
                && event.getTarget() instanceof LivingEntity) {
            IceeMenuNetwork.sendStatusVisualTo(
                    (ServerPlayerEntity) event.getPlayer(), event.getTarget(), REQUIREMENT_ID,
                    isActive(event.getTarget()), 0);
        }
    }

    /**
     * The first heal is due one interval after activation. The random seed is stored in the state
     * and carried unchanged through the copy methods.
     */
    private static void startMode(ServerPlayerEntity player, int slot) {
        requireServerPlayer(player, "Tenseigan Chakra Mode activation");
        long now = Math.max(0L, player.field_70170_p.func_82737_E());
        writeState(player, new ModeState(now, player.func_70681_au().nextLong(),
                slot, now + REGEN_INTERVAL_TICKS));
        activateVisualStatus(player);
        applyMovementSpeed(player);
    }

    private static boolean hasRequiredUnlocks(ServerPlayerEntity player) {
        return ShinobiUnlockService.hasUnlock(player, "iceeramen:byakugan_evolved")
                && ShinobiUnlockService.hasUnlock(
                        player, "iceeramen:tenseigan_chakra_mode_unlock");
    }

    /**
     * A null source cannot be reduced. Three fixed DamageSource constants and any source for which
     * func_76357_e returns true are also excluded from the resistance.
     */
    private static boolean canReduceDamage(DamageSource source) {
        return source != null
                && source != DamageSource.field_76380_i
                && source != DamageSource.field_76366_f
                && source != DamageSource.field_76369_e
                && !source.func_76357_e();
    }

    private static void applyMovementSpeed(ServerPlayerEntity player) {
        ModifiableAttributeInstance attribute = player.func_110148_a(Attributes.field_233821_d_);
        if (attribute == null) return;
        AttributeModifier existing = attribute.func_111127_a(MOVEMENT_SPEED_MODIFIER_ID);
        // Skips the work when the right modifier is already present. Otherwise it removes by id
        // before adding, because adding a modifier whose id is already on the attribute throws.
        if (isExactMovementSpeedModifier(existing)) return;
        attribute.func_188479_b(MOVEMENT_SPEED_MODIFIER_ID);
        attribute.func_233769_c_(new AttributeModifier(MOVEMENT_SPEED_MODIFIER_ID,
                "Tenseigan Chakra Mode Movement Speed", MOVEMENT_SPEED_BONUS,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void removeMovementSpeed(ServerPlayerEntity player) {
        if (player == null) return;
        ModifiableAttributeInstance attribute = player.func_110148_a(Attributes.field_233821_d_);
        if (attribute != null) attribute.func_188479_b(MOVEMENT_SPEED_MODIFIER_ID);
    }

    private static void activateVisualStatus(ServerPlayerEntity player) {
        StatusController.activate(player, REQUIREMENT_ID, -1, 0, REQUIREMENT_ID);
        sendVisual(player, true);
    }

    private static void clearVisualStatus(ServerPlayerEntity player, boolean syncVisual) {
        // Captures whether the status was on before clearing, so an off packet is sent only on a
        // real change.
        boolean wasActive = StatusController.isActive(player, REQUIREMENT_ID);
        StatusController.clear(player, REQUIREMENT_ID);
        if (syncVisual && wasActive) sendVisual(player, false);
    }

    private static void sendVisual(ServerPlayerEntity player, boolean active) {
        // Sends only from a server world and only for a positive entity id.
        if (player.field_70170_p != null && !player.field_70170_p.field_72995_K
                && player.func_145782_y() > 0) {
            IceeMenuNetwork.sendStatusVisual(player, REQUIREMENT_ID, active, 0);
        }
    }

    private static void clearLocalState(ServerPlayerEntity player, boolean syncVisual) {
        if (player == null) return;
        player.getPersistentData().func_82580_o(ACTIVE_STATE_KEY);
        removeMovementSpeed(player);
        clearVisualStatus(player, syncVisual);
    }

    /**
     * Reads the state, or returns null for non-server-players and for a missing tag. A wrong tag
     * type or any RuntimeException from fromNbt clears everything and returns null, so the player
     * is treated as inactive and no cooldown is applied.
     */
    private static ModeState readStateFailClosed(LivingEntity entity) {
        if (!(entity instanceof ServerPlayerEntity)) return null;
        ServerPlayerEntity player = (ServerPlayerEntity) entity;
        CompoundNBT data = player.getPersistentData();
        if (!data.func_74764_b(ACTIVE_STATE_KEY)) return null;

        try {
            if (!data.func_150297_b(ACTIVE_STATE_KEY, TAG_COMPOUND)) {
                throw new IllegalStateException(
                        "Tenseigan Chakra Mode state must be a compound tag.");
            }
            return ModeState.fromNbt(data.func_74775_l(ACTIVE_STATE_KEY));
        } catch (RuntimeException malformedState) {
            // Never leave a malformed authoritative tag that would fail this helper every tick.
            clearLocalState(player, true);
            return null;
        }
    }

    /**
     * Replaces the whole compound on every write. ModeState is immutable, so each change is a new
     * object followed by a write.
     */
    private static void writeState(ServerPlayerEntity player, ModeState state) {
        player.getPersistentData().func_218657_a(
                ACTIVE_STATE_KEY, state.toNbt());
    }

    /**
     * Throws unless the registry holds this id with slot type "mode". toggleMode and the cooldown
     * path both depend on that entry.
     */
    private static JutsuRequirement requireRequirement() {
        JutsuRequirement requirement = JutsuRequirementRegistry.get(REQUIREMENT_ID);
        if (requirement == null || !"mode".equals(requirement.getSlotType())) {
            throw new IllegalStateException("Missing live Tenseigan Chakra Mode requirement.");
        }
        return requirement;
    }

    /**
     * Rejects null players, players without a world, and client-side worlds.
     */
    private static void requireServerPlayer(ServerPlayerEntity player, String source) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(source + " requires a server player with a world.");
        }
    }

    /**
     * Immutable snapshot of one activation. All four fields are written to and read from NBT
     * together.
     */
    private static final class ModeState {
        private final long activationTick;
        private final long visualSeed;
        private final int slot;
        private final long nextRegenTick;

        private ModeState(long activationTick, long visualSeed, int slot, long nextRegenTick) {
            this.activationTick = activationTick;
            this.visualSeed = visualSeed;
            this.slot = slot;
            this.nextRegenTick = nextRegenTick;
        }

        private CompoundNBT toNbt() {
            CompoundNBT state = new CompoundNBT();
            state.func_74768_a(VERSION_KEY, STATE_SCHEMA_VERSION);
            state.func_74778_a(REQUIREMENT_KEY, REQUIREMENT_ID);
            state.func_74772_a(ACTIVATION_TICK_KEY, activationTick);
            state.func_74772_a(VISUAL_SEED_KEY, visualSeed);
            state.func_74768_a(SLOT_KEY, slot);
            state.func_74772_a(NEXT_REGEN_TICK_KEY, nextRegenTick);
            return state;
        }

        /**
         * Checks that all six keys exist with their exact types, then the schema version and
         * requirement id, then that both ticks are non-negative, then that the slot is a mode
         * slot. Any failure throws IllegalStateException, which readStateFailClosed turns into a
         * cleared state.
         */
        private static ModeState fromNbt(CompoundNBT state) {
            requireTag(state, VERSION_KEY, TAG_INT);
            requireTag(state, REQUIREMENT_KEY, TAG_STRING);
            requireTag(state, ACTIVATION_TICK_KEY, TAG_LONG);
            requireTag(state, VISUAL_SEED_KEY, TAG_LONG);
            requireTag(state, SLOT_KEY, TAG_INT);
            requireTag(state, NEXT_REGEN_TICK_KEY, TAG_LONG);
            if (state.func_74762_e(VERSION_KEY) != STATE_SCHEMA_VERSION
                    || !REQUIREMENT_ID.equals(state.func_74779_i(REQUIREMENT_KEY))) {
                throw new IllegalStateException(
                        "Invalid Tenseigan Chakra Mode state identity.");
            }
            long activationTick = state.func_74763_f(ACTIVATION_TICK_KEY);
            long nextRegenTick = state.func_74763_f(NEXT_REGEN_TICK_KEY);
            if (activationTick < 0L || nextRegenTick < 0L) {
                throw new IllegalStateException(
                        "Tenseigan Chakra Mode state ticks cannot be negative.");
            }
            int slot = state.func_74762_e(SLOT_KEY);
            if (!ShinobiBuildSystem.isModeSlot(slot)) {
                throw new IllegalStateException(
                        "Tenseigan Chakra Mode state contains invalid slot " + slot + ".");
            }
            return new ModeState(activationTick, state.func_74763_f(VISUAL_SEED_KEY),
                    slot, nextRegenTick);
        }

        private ModeState withNextRegenTick(long nextTick) {
            return new ModeState(activationTick, visualSeed, slot, nextTick);
        }

        /**
         * Resets the activation tick to now, not just the regen tick, so the tick handler's
         * activationTick > now check passes afterwards.
         */
        private ModeState withRepairedClock(long now) {
            return new ModeState(now, visualSeed, slot, now + REGEN_INTERVAL_TICKS);
        }

        private static void requireTag(CompoundNBT state, String key, int type) {
            if (!state.func_150297_b(key, type)) {
                throw new IllegalStateException(
                        "Tenseigan Chakra Mode state is missing typed field '" + key + "'.");
            }
        }
    }
}
