/*
 * Keeps a player's Susanoo mode as a versioned compound in the entity's persistent data and moves
 * it through stages 1 to 3. A cast enters cycleStage, which checks eligibility, stage ownership
 * and color, picks the next stage with nextStageForOwnedStages, spends chakra, and then starts or
 * advances the saved state; a press with no next stage dismisses it. Event handlers recheck the
 * state every 20 ticks, scale incoming damage by the stage's reduction, dismiss on death, logout,
 * dimension change, clone and respawn, rebuild it on login and send visuals to new trackers. Every
 * read goes through readState, which deletes a malformed payload, and most dismissals go through
 * endActiveMode.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.progression.SusanooColor;
import net.mcreator.iceeramen.systems.progression.UchihaSusanooProgression;
import net.minecraft.entity.LivingEntity;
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
public final class SusanooModeSystem {
    /**
     * fromNbt rejects any saved payload whose version differs from this value.
     */
    private static final int ACTIVE_STATE_SCHEMA_VERSION = 1;
    public static final String REQUIREMENT_ID = "susanoo";
    public static final String STAGE_ONE_ID = "susanoo_stage_1";
    public static final String STAGE_TWO_ID = "susanoo_stage_2";
    public static final String STAGE_THREE_ID = "susanoo_stage_3";
    /**
     * Fractions of incoming damage removed at each stage.
     */
    public static final double STAGE_ONE_DAMAGE_REDUCTION = 0.15D;
    public static final double STAGE_TWO_DAMAGE_REDUCTION = 0.25D;
    public static final double STAGE_THREE_DAMAGE_REDUCTION = 0.35D;
    /**
     * Key in the entity's persistent data; its value is the compound built by ModeState.toNbt.
     */
    private static final String ACTIVE_STATE_KEY = "iceeramen_susanoo_active_state";
    private static final String REQUIREMENT_KEY = "requirement";
    private static final String VERSION_KEY = "version";
    private static final String STAGE_KEY = "stage";
    private static final String COLOR_KEY = "color";
    private static final String ACTIVATION_TICK_KEY = "activation_tick";
    private static final String VISUAL_SEED_KEY = "visual_seed";
    private static final String SLOT_KEY = "slot";

    /**
     * NBT tag type ids passed to the type-checked lookups in readState and ModeState.
     */
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;

    private SusanooModeSystem() {
    }

    /**
     * Cycles or dismisses Susanoo through the already validated jutsu cast context.
     */
    public static boolean cycleStage(JutsuCastContext context) {
        // Steps run in a fixed order: validate the context and slot, reconcile progression, read
        // the saved state, then check eligibility and color. All of this happens before any chakra
        // is spent, so a failed check never costs chakra.
        JutsuCastContext castContext = JutsuCastContext.require(context, "Susanoo cast", REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        // Only normal slots 1-6 can own Susanoo, and ModeState rejects any other slot, so a wrong
        // slot is refused here before any state is written.
        if (!ShinobiBuildSystem.isNormalSlot(castContext.getSlot())) {
            throw new IllegalArgumentException("Susanoo must be assigned to a jutsu slot from 1-6, received slot "
                    + castContext.getSlot() + ".");
        }
        // Reconcile runs before readState and the ownership checks so that they see the player's
        // current progression.
        UchihaSusanooProgression.reconcile(player);
        ModeState current = readState(player);

        // An ineligible caster loses any active Susanoo, with cooldown. The context's generic
        // failure message is suppressed in favour of the specific one below.
        if (!UchihaSusanooProgression.isEligibleOwner(player)) {
            if (current != null)
                endActiveMode(player, true);
            castContext.suppressFailureMessage();
            ShinobiUnlockService.message(player, "Susanoo requires Uchiha and an awakened supported Mangekyo Sharingan.");
            return false;
        }

        SusanooColor color = UchihaSusanooProgression.requireAssignedColor(player);
        if (current != null && (!ownsStage(player, current.stage) || current.color != color)) {
            // Stale stage ownership or color: dismiss the active Susanoo instead of advancing it.
            endActiveMode(player, true);
            // Returns false even though Susanoo was dismissed, and no chakra is spent on this
            // press.
            castContext.suppressFailureMessage();
            return false;
        }
        // Example: with stage 1 active and stage 2 owned, the result is 2. With stage 1 active and
        // stage 2 not owned, the result is 0, which the next branch turns into a dismissal.
        int destinationStage = nextStageForOwnedStages(
                current == null ? 0 : current.stage,
                ownsStage(player, 1),
                ownsStage(player, 2),
                ownsStage(player, 3)
        );

        // Zero means one of two things. With a mode active, it is a dismissal that returns
        // endActiveMode's result. With nothing active, it means stage 1 has not been unlocked.
        if (destinationStage == 0) {
            if (current != null)
                return endActiveMode(player, true);
            ShinobiUnlockService.message(player, "Susanoo Ribcage has not been earned yet.");
            return false;
        }

        // The destination stage's own requirement supplies the chakra cost and the usability
        // check; the canonical requirement is used only for the cooldown.
        String destinationRequirementId = stageRequirementId(destinationStage);
        JutsuRequirement destinationRequirement = JutsuRequirementRegistry.get(destinationRequirementId);
        if (destinationRequirement == null) {
            throw new IllegalStateException("Missing Susanoo destination requirement " + destinationRequirementId + ".");
        }
        // Ownership is rechecked for the destination stage, and a false from canUse returns before
        // any chakra is spent.
        if (!ownsStage(player, destinationStage) || !JutsuRequirementHelper.canUse(player, destinationRequirementId, true)) {
            return false;
        }
        // Chakra is spent only after every check has passed. A shortfall replaces the context's
        // failure message with a specific one.
        if (!castContext.spendChakra(destinationRequirement.getChakraCost())) {
            castContext.suppressFailureMessage();
            ShinobiUnlockService.message(player, "Not enough chakra to advance Susanoo.");
            return false;
        }
        // With no active state, a fresh one is created. Otherwise the existing state is advanced
        // and keeps its start tick, visual seed and slot.
        if (current == null)
            startJutsu(player, destinationRequirementId, destinationStage, color, castContext.getSlot());
        else
            transitionStage(player, current, destinationRequirementId, destinationStage, color);
        return true;
    }

    /**
     * Resolves the next tier from canonical unlocks. Missing unlocks never skip over a
     * stage; the Ribcage cast is therefore a dismissal whenever the next tier is unearned.
     */
    public static int nextStageForOwnedStages(
            int currentStage,
            boolean ownsStageOne,
            boolean ownsStageTwo,
            boolean ownsStageThree
    ) {
        // Depends only on its inputs. Only stages 0-3 are accepted, and stage 3 always yields 0,
        // so a press at the top tier dismisses. Example: (0, true, false, false) gives 1, while
        // (2, true, true, false) gives 0 even though the lower stages are owned.
        if (currentStage < 0 || currentStage > 3) {
            throw new IllegalArgumentException("Current Susanoo stage must be 0-3: " + currentStage);
        }
        if (currentStage == 0) {
            return ownsStageOne ? 1 : 0;
        }
        if (currentStage == 1) {
            return ownsStageTwo ? 2 : 0;
        }
        if (currentStage == 2) {
            return ownsStageThree ? 3 : 0;
        }
        return 0;
    }

    /**
     * Maps a stage to the fraction of damage it removes. Stage 0 or any value outside 1-3 throws,
     * so callers must pass a stored active stage.
     */
    public static double damageReductionForStage(int stage) {
        switch (stage) {
            case 1:
                return STAGE_ONE_DAMAGE_REDUCTION;
            case 2:
                return STAGE_TWO_DAMAGE_REDUCTION;
            case 3:
                return STAGE_THREE_DAMAGE_REDUCTION;
            default:
                throw new IllegalArgumentException("Susanoo damage reduction requires stage 1-3: " + stage);
        }
    }

    /**
     * NaN, infinities and negative values are rejected before scaling. Example: 10.0 damage at
     * stage 3 becomes 10 * (1 - 0.35) = 6.5; zero stays zero.
     */
    public static float applyDamageReduction(float incomingDamage, int stage) {
        if (!Float.isFinite(incomingDamage) || incomingDamage < 0.0F) {
            throw new IllegalArgumentException("Susanoo damage must be finite and non-negative: " + incomingDamage + ".");
        }
        return (float) (incomingDamage * (1.0D - damageReductionForStage(stage)));
    }

    /**
     * True for the three per-stage ids that ModeState stores as its requirement id; the canonical
     * id is not included.
     */
    public static boolean isLegacyStageRequirement(String id) {
        return STAGE_ONE_ID.equals(id) || STAGE_TWO_ID.equals(id) || STAGE_THREE_ID.equals(id);
    }

    public static boolean isSusanooRequirement(String id) {
        return REQUIREMENT_ID.equals(id) || isLegacyStageRequirement(id);
    }

    public static boolean isActive(LivingEntity entity) {
        return readState(entity) != null;
    }

    public static boolean isActiveStage(LivingEntity entity, int stage) {
        ModeState state = readState(entity);
        return state != null && state.stage == stage;
    }

    /**
     * The canonical id counts as active whatever the stage, while a stage id matches only when
     * that exact stage is active. Ids that are not Susanoo ids return false without reading any
     * state.
     */
    public static boolean isActiveRequirement(LivingEntity entity, String requirementId) {
        if (!isSusanooRequirement(requirementId))
            return false;
        ModeState state = readState(entity);
        return state != null && (REQUIREMENT_ID.equals(requirementId) || state.requirementId.equals(requirementId));
    }

    /**
     * Predicts whether the next press of the canonical Susanoo will dismiss rather than advance,
     * using the same rules as cycleStage. Lost eligibility, a stage that is no longer owned, or a
     * mismatched or missing color means dismissal; otherwise it is a dismissal when
     * nextStageForOwnedStages returns 0. Returns false when nothing is active.
     */
    public static boolean isNextPressDismissal(ServerPlayerEntity player, String requirementId) {
        if (!REQUIREMENT_ID.equals(requirementId))
            return false;
        ModeState state = readState(player);
        if (state == null)
            return false;
        SusanooColor assigned = UchihaSusanooProgression.getAssignedColor(player);
        if (!UchihaSusanooProgression.isEligibleOwner(player)
                || !ownsStage(player, state.stage)
                || assigned == null
                || assigned != state.color) {
            return true;
        }
        return nextStageForOwnedStages(
                state.stage,
                ownsStage(player, 1),
                ownsStage(player, 2),
                ownsStage(player, 3)
        ) == 0;
    }

    /**
     * Builds a read-only snapshot without the slot. Returns null when nothing is active or when
     * the saved payload was malformed and has just been removed.
     */
    public static ActiveState getActiveState(LivingEntity entity) {
        ModeState state = readState(entity);
        return state == null
                ? null
                : new ActiveState(
                state.requirementId,
                state.stage,
                state.color,
                state.activationGameTick,
                state.visualSeed
        );
    }

    /**
     * Returns true only when a valid state was removed. With no state, it still clears any
     * leftover stage statuses and returns false.
     */
    public static boolean endActiveMode(ServerPlayerEntity player, boolean applyCooldown) {
        requireServerPlayer(player, "Susanoo deactivation");

        ModeState state = readState(player);
        if (state == null) {
            clearStatuses(player);
            return false;
        }

        // The saved key is removed first, so any readState after this point returns null.
        player.getPersistentData().func_82580_o(ACTIVE_STATE_KEY);
        StatusController.clear(player, state.requirementId);
        IceeMenuNetwork.sendStatusVisual(player, state.requirementId, false, state.color.ordinal());
        SusanooVisualNetwork.sendInactive(player);
        // The cooldown goes to the slot recorded at activation; cooldownSlotForState falls back to
        // 0 for a slot outside 1-6.
        if (applyCooldown) {
            applyFinalCooldown(player, cooldownSlotForState(state.slot));
        }
        return true;
    }

    /**
     * Ends an active Susanoo, with its cooldown, unless the allowed requirement is Susanoo
     * itself or the currently active stage.
     */
    public static boolean forceEndUnless(ServerPlayerEntity player, String allowedRequirementId) {
        // Passing the canonical id or the active stage's id keeps Susanoo running. Any other id,
        // including a different stage's id, ends it. Returns false when nothing is active.
        ModeState state = readState(player);
        if (state == null || REQUIREMENT_ID.equals(allowedRequirementId)
                || state.requirementId.equals(allowedRequirementId)) {
            return false;
        }
        return endActiveMode(player, true);
    }

    /**
     * Loadout callback. Replacing Susanoo's own slot with another requirement, or assigning
     * Susanoo to a different slot, dismisses the active Susanoo.
     */
    public static boolean dismissForSlotMutation(
            ServerPlayerEntity player,
            int mutatedSlot,
            String nextRequirementId
    ) {
        // Arguments are checked before the state is read, so bad input throws even when Susanoo is
        // not active.
        requireServerPlayer(player, "Susanoo combat-slot mutation");
        if (!ShinobiBuildSystem.isValidSlot(mutatedSlot)) {
            throw new IllegalArgumentException("Susanoo combat-slot mutation received invalid slot " + mutatedSlot + ".");
        }
        if (nextRequirementId == null) {
            throw new IllegalArgumentException("Susanoo combat-slot mutation requires a non-null next requirement id.");
        }

        ModeState state = readState(player);
        if (state == null || !shouldDismissForSlotMutation(state.slot, mutatedSlot, nextRequirementId)) {
            return false;
        }
        return endActiveMode(player, true);
    }

    /**
     * A package-private rule with no side effects. Example with Susanoo active in slot 3: putting
     * another id into slot 3 dismisses it, and assigning Susanoo to slot 5 dismisses it.
     * Reassigning Susanoo to slot 3, or putting another id into slot 5, keeps it.
     */
    static boolean shouldDismissForSlotMutation(int activeSlot, int mutatedSlot, String nextRequirementId) {
        if (!ShinobiBuildSystem.isValidSlot(activeSlot) || !ShinobiBuildSystem.isValidSlot(mutatedSlot)) {
            throw new IllegalArgumentException("Susanoo slot-mutation policy requires valid combat slots.");
        }
        if (nextRequirementId == null) {
            throw new IllegalArgumentException("Susanoo slot-mutation policy requires a non-null next requirement id.");
        }

        boolean replacesOwnedSlot = activeSlot == mutatedSlot
                && !REQUIREMENT_ID.equals(nextRequirementId);
        boolean movesAssignment = REQUIREMENT_ID.equals(nextRequirementId)
                && activeSlot != mutatedSlot;
        return replacesOwnedSlot || movesAssignment;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs on the server, at the END phase, only when field_70173_aa is a multiple of 20, so a
        // lost slot or lost ownership is caught within 20 of those ticks.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayerEntity)
                || event.player.field_70170_p == null
                || event.player.field_70170_p.field_72995_K
                || event.player.field_70173_aa % 20 != 0) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        ModeState state = readState(player);
        if (state == null)
            return;

        // The slot is checked first: if the slot recorded at activation no longer holds the
        // canonical Susanoo id, the mode ends with cooldown.
        if (!REQUIREMENT_ID.equals(ShinobiBuildSystem.getCombatSlot(player, state.slot))) {
            endActiveMode(player, true);
            return;
        }

        // Unlike cycleStage, this check does not call reconcile, so it judges the progression as
        // currently stored.
        if (!UchihaSusanooProgression.isEligibleOwner(player)
                || !ownsStage(player, state.stage)
                || state.color != UchihaSusanooProgression.getAssignedColor(player)) {
            endActiveMode(player, true);
        }
    }

    /**
     * Lowest priority makes this handler run after handlers at higher priorities, so the reduction
     * scales whatever amount they leave. Canceled events are skipped both by the subscription and
     * by the explicit check.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntityLiving();
        // Zero or negative amounts, and sources excluded by canReduceDamage, pass through
        // unchanged. Any living entity with valid saved state gets the reduction, not only
        // players.
        if (victim == null
                || victim.field_70170_p == null
                || victim.field_70170_p.field_72995_K
                || event.isCanceled()
                || event.getAmount() <= 0.0F
                || !canReduceDamage(event.getSource())) {
            return;
        }
        ModeState state = readState(victim);
        if (state != null) {
            event.setAmount(applyDamageReduction(event.getAmount(), state.stage));
        }
    }

    /**
     * Death, logout, dimension travel, dimension change, clone and respawn all end Susanoo with
     * cooldown through forceLifecycleDismissal.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            forceLifecycleDismissal((ServerPlayerEntity) event.getEntityLiving());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            forceLifecycleDismissal((ServerPlayerEntity) event.getPlayer());
        }
    }

    /**
     * When travel and the later change event both fire for one trip, the second call finds no
     * saved state and only clears leftover statuses, so no second cooldown is applied.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayerEntity) {
            forceLifecycleDismissal((ServerPlayerEntity) event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            forceLifecycleDismissal((ServerPlayerEntity) event.getPlayer());
        }
    }

    /**
     * The old and the new player objects are each checked and dismissed in turn, whichever of them
     * holds saved state.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayerEntity) {
            forceLifecycleDismissal((ServerPlayerEntity) event.getOriginal());
        }
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            forceLifecycleDismissal((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            forceLifecycleDismissal((ServerPlayerEntity) event.getPlayer());
        }
    }

    /**
     * Valid saved state rebuilds the status and client visuals on login; stale data is
     * consumed through one dismissal that also applies the final cooldown.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            reconcileSavedStateOnLogin((ServerPlayerEntity) event.getPlayer());
        }
    }

    /**
     * Sends a new viewer the target's current look. When nothing is active, it sends an explicit
     * inactive packet; otherwise it sends the active visual plus the status visual with the color
     * ordinal.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getPlayer() instanceof ServerPlayerEntity && event.getTarget() instanceof LivingEntity) {
            ServerPlayerEntity viewer = (ServerPlayerEntity) event.getPlayer();
            LivingEntity target = (LivingEntity) event.getTarget();
            ActiveState state = getActiveState(target);
            if (state == null) {
                SusanooVisualNetwork.sendInactiveTo(viewer, target);
            } else {
                SusanooVisualNetwork.sendActiveTo(viewer, target, state);
                IceeMenuNetwork.sendStatusVisualTo(
                        viewer,
                        target,
                        state.getRequirementId(),
                        true,
                        state.getColor().ordinal()
                );
            }
        }
    }

    /**
     * Requires that no state exists yet; cycleStage calls this only when readState returned null.
     */
    private static void startJutsu(
            ServerPlayerEntity player,
            String requirementId,
            int stage,
            SusanooColor color,
            int slot
    ) {
        requireServerPlayer(player, "Susanoo activation");
        requireStage(requirementId, stage);
        if (color == null || !ShinobiBuildSystem.isNormalSlot(slot) || readState(player) != null) {
            throw new IllegalStateException("Susanoo activation received invalid state.");
        }
        // The activation tick and a random long seed are fixed here. Both are carried unchanged
        // through later stage transitions and sent to clients inside ActiveState.
        long activationTick = player.field_70170_p.func_82737_E();
        if (activationTick < 0L) {
            throw new IllegalStateException("Susanoo activation tick cannot be negative.");
        }
        ModeState state = new ModeState(
                requirementId,
                stage,
                color,
                activationTick,
                player.func_70681_au().nextLong(),
                slot
        );
        // The state is saved first; then the stage status is activated, and the status visual and
        // the Susanoo visual are sent.
        player.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, state.toNbt());
        StatusController.activate(player, requirementId, -1, color.ordinal(), "susanoo");
        IceeMenuNetwork.sendStatusVisual(player, requirementId, true, color.ordinal());
        SusanooVisualNetwork.sendActive(
                player,
                new ActiveState(requirementId, stage, color, activationTick, state.visualSeed)
        );
    }

    /**
     * Replaces the saved state with one for the new stage, keeping the activation tick, visual
     * seed and slot, then swaps the old stage status for the new one.
     */
    private static void transitionStage(
            ServerPlayerEntity player,
            ModeState current,
            String requirementId,
            int stage,
            SusanooColor color
    ) {
        requireServerPlayer(player, "Susanoo stage transition");
        requireStage(requirementId, stage);
        // Re-reads the saved state and compares every field with the caller's copy. A mismatch
        // means the state changed between the read in cycleStage and this call, and it throws
        // instead of writing.
        ModeState live = readState(player);
        if (current == null
                || color == null
                || !sameState(live, current)) {
            throw new IllegalStateException("Susanoo stage transition received stale state.");
        }

        ModeState next = new ModeState(
                requirementId,
                stage,
                color,
                current.activationGameTick,
                current.visualSeed,
                current.slot
        );
        player.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, next.toNbt());
        // Each stage has its own requirement id, so the old stage's status and status visual are
        // cleared after the new state is saved and before the new stage's status is turned on.
        StatusController.clear(player, current.requirementId);
        IceeMenuNetwork.sendStatusVisual(player, current.requirementId, false, current.color.ordinal());
        StatusController.activate(player, requirementId, -1, color.ordinal(), "susanoo");
        IceeMenuNetwork.sendStatusVisual(player, requirementId, true, color.ordinal());
        SusanooVisualNetwork.sendActive(
                player,
                new ActiveState(requirementId, stage, color, next.activationGameTick, next.visualSeed)
        );
    }

    /**
     * Field-by-field equality; false when either side is null.
     */
    private static boolean sameState(ModeState left, ModeState right) {
        return left != null
                && right != null
                && left.requirementId.equals(right.requirementId)
                && left.stage == right.stage
                && left.color == right.color
                && left.activationGameTick == right.activationGameTick
                && left.visualSeed == right.visualSeed
                && left.slot == right.slot;
    }

    /**
     * Rebuilds valid saved state on login, and dismisses malformed, unowned or unassigned
     * state.
     */
    private static void reconcileSavedStateOnLogin(ServerPlayerEntity player) {
        // On the login path, valid state rebuilds statuses and visuals without spending chakra or
        // applying a cooldown.
        requireServerPlayer(player, "Susanoo login reconciliation");

        // Key presence is captured before readState, because readState deletes a malformed payload
        // and a check made afterwards would report false.
        boolean hadSerializedState = player.getPersistentData().func_74764_b(ACTIVE_STATE_KEY);
        ModeState state = readState(player);
        if (state == null) {
            clearStatuses(player);
            if (hadSerializedState) {
                // A malformed payload has no readable slot, so the cooldown goes to slot 0, the
                // fallback that applyFinalCooldown accepts.
                applyFinalCooldown(player, 0);
            }
            return;
        }

        UchihaSusanooProgression.reconcile(player);
        SusanooColor assignedColor = UchihaSusanooProgression.getAssignedColor(player);
        // If any of four checks fails, the saved mode ends with cooldown: the slot no longer holds
        // Susanoo, the player is not an eligible owner, the stage is not owned, or the assigned
        // color differs.
        if (!REQUIREMENT_ID.equals(ShinobiBuildSystem.getCombatSlot(player, state.slot))
                || !UchihaSusanooProgression.isEligibleOwner(player)
                || !ownsStage(player, state.stage)
                || assignedColor != state.color) {
            endActiveMode(player, true);
            return;
        }

        // All leftover stage statuses are cleared before the saved stage's status is reactivated,
        // so exactly one stage status ends up active.
        clearStatuses(player);
        StatusController.activate(player, state.requirementId, -1, state.color.ordinal(), "susanoo");
        IceeMenuNetwork.sendStatusVisual(player, state.requirementId, true, state.color.ordinal());
        SusanooVisualNetwork.sendActive(
                player,
                new ActiveState(
                        state.requirementId,
                        state.stage,
                        state.color,
                        state.activationGameTick,
                        state.visualSeed
                )
        );
    }

    /**
     * Follows the same cooldown rule as login. Valid state ends through endActiveMode using its
     * slot, and a malformed payload that readState has just removed still costs a cooldown on slot
     * 0.
     */
    private static void forceLifecycleDismissal(ServerPlayerEntity player) {
        requireServerPlayer(player, "Susanoo lifecycle dismissal");
        boolean hadSerializedState = player.getPersistentData().func_74764_b(ACTIVE_STATE_KEY);
        if (readState(player) != null) {
            endActiveMode(player, true);
        } else {
            clearStatuses(player);
            if (hadSerializedState) {
                applyFinalCooldown(player, 0);
            }
        }
    }

    /**
     * Slot 0 is accepted alongside the normal slots as the fallback target. The cooldown length
     * always comes from the canonical Susanoo requirement, whichever stage was active.
     */
    private static void applyFinalCooldown(ServerPlayerEntity player, int slot) {
        if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot)) {
            throw new IllegalArgumentException("Susanoo cooldown must target its owned jutsu slot or slot 0.");
        }
        JutsuRequirement requirement = JutsuRequirementRegistry.get(REQUIREMENT_ID);
        if (requirement == null) {
            throw new IllegalStateException("Missing canonical Susanoo requirement " + REQUIREMENT_ID + ".");
        }
        JutsuCombatService.finishModernChannel(
                player,
                REQUIREMENT_ID,
                slot,
                requirement.getCooldownTicks()
        );
    }

    /**
     * Example: slot 4 stays 4, while 0 or 9 becomes 0.
     */
    static int cooldownSlotForState(int slot) {
        return ShinobiBuildSystem.isNormalSlot(slot) ? slot : 0;
    }

    /**
     * Clears each of the three stage statuses that is still active; the canonical id is not among
     * them.
     */
    private static void clearStatuses(ServerPlayerEntity player) {
        for (String id : new String[] { STAGE_ONE_ID, STAGE_TWO_ID, STAGE_THREE_ID }) {
            if (StatusController.isActive(player, id)) {
                StatusController.clear(player, id);
                // The inactive status visual is sent only under the same world check as
                // requireServerPlayer and when func_145782_y is positive. It uses color 0 because
                // no saved color is available here.
                if (player.field_70170_p != null
                        && !player.field_70170_p.field_72995_K
                        && player.func_145782_y() > 0) {
                    IceeMenuNetwork.sendStatusVisual(player, id, false, 0);
                }
            }
        }
    }

    /**
     * Null sources, the three DamageSource constants listed here, and any source for which
     * func_76357_e is true all bypass the reduction.
     */
    private static boolean canReduceDamage(DamageSource source) {
        return source != null
                && source != DamageSource.field_76380_i
                && source != DamageSource.field_76366_f
                && source != DamageSource.field_76369_e
                && !source.func_76357_e();
    }

    /**
     * Reads the versioned, strict Susanoo save shape. Malformed payloads are removed here
     * and the owner's Susanoo statuses and visuals are cleared.
     */
    private static ModeState readState(LivingEntity entity) {
        // Returns null for a null entity, a missing key, or a payload that fails validation. In
        // the last case the payload is deleted as a side effect, so even isActive can change saved
        // data.
        if (entity == null)
            return null;
        CompoundNBT persistent = entity.getPersistentData();
        if (!persistent.func_74764_b(ACTIVE_STATE_KEY))
            return null;
        try {
            // A key that holds a non-compound tag is treated as malformed, the same as a bad
            // compound.
            if (!persistent.func_150297_b(ACTIVE_STATE_KEY, TAG_COMPOUND)) {
                throw new IllegalStateException("Susanoo active state must be a compound tag.");
            }
            return ModeState.fromNbt(persistent.func_74775_l(ACTIVE_STATE_KEY));
        } catch (IllegalArgumentException invalidState) {
            clearMalformedState(entity, persistent);
            return null;
        } catch (IllegalStateException invalidState) {
            clearMalformedState(entity, persistent);
            return null;
        }
    }

    /**
     * The key is removed for every entity; status and visual cleanup happens only for server
     * players.
     */
    private static void clearMalformedState(LivingEntity entity, CompoundNBT persistent) {
        persistent.func_82580_o(ACTIVE_STATE_KEY);
        if (!(entity instanceof ServerPlayerEntity)) {
            return;
        }

        ServerPlayerEntity player = (ServerPlayerEntity) entity;
        // The finally block sends the inactive Susanoo visual even if clearing the statuses
        // throws, under the same world checks used by clearStatuses.
        try {
            clearStatuses(player);
        } finally {
            if (player.field_70170_p != null
                    && !player.field_70170_p.field_72995_K
                    && player.func_145782_y() > 0) {
                SusanooVisualNetwork.sendInactive(player);
            }
        }
    }

    /**
     * Ownership is read from the unlock service, with one unlock per stage. Stages outside 1-3 map
     * to no unlock and return false without a lookup.
     */
    private static boolean ownsStage(ServerPlayerEntity player, int stage) {
        String unlock = stage == 1 ? "iceeramen:susanoo_stage_1_unlock" : stage == 2
                ? "iceeramen:susanoo_stage_2_unlock" : stage == 3 ? "iceeramen:susanoo_stage_3_unlock" : "";
        return !unlock.isEmpty() && ShinobiUnlockService.hasUnlock(player, unlock);
    }

    private static String stageRequirementId(int stage) {
        if (stage == 1)
            return STAGE_ONE_ID;
        if (stage == 2)
            return STAGE_TWO_ID;
        if (stage == 3)
            return STAGE_THREE_ID;
        throw new IllegalArgumentException("Susanoo stage must be 1-3: " + stage);
    }

    /**
     * Accepts only a stage from 1-3 paired with its own stage id. The canonical id, or a
     * mismatched pair, throws IllegalArgumentException.
     */
    private static void requireStage(String id, int stage) {
        String expected = stage >= 1 && stage <= 3 ? stageRequirementId(stage) : "";
        if (!expected.equals(id)) {
            throw new IllegalArgumentException("Unsupported Susanoo stage mapping: " + id + " / " + stage);
        }
    }

    /**
     * Throws for a null player, a null world, or a world that fails the server-side check used
     * throughout this class.
     */
    private static void requireServerPlayer(ServerPlayerEntity player, String source) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(source + " requires a server player with a world.");
        }
    }

    /**
     * A read-only snapshot handed to callers and to SusanooVisualNetwork. It omits the slot,
     * validates its fields in the constructor, and can only be constructed by this class.
     */
    public static final class ActiveState {
        private final String requirementId;
        private final int stage;
        private final SusanooColor color;
        private final long activationGameTick;
        private final long visualSeed;

        private ActiveState(
                String requirementId,
                int stage,
                SusanooColor color,
                long activationGameTick,
                long visualSeed
        ) {
            requireStage(requirementId, stage);
            if (color == null || activationGameTick < 0L) {
                throw new IllegalArgumentException("Susanoo visual state is invalid.");
            }
            this.requirementId = requirementId;
            this.stage = stage;
            this.color = color;
            this.activationGameTick = activationGameTick;
            this.visualSeed = visualSeed;
        }

        public String getRequirementId() {
            return requirementId;
        }

        public int getStage() {
            return stage;
        }

        public SusanooColor getColor() {
            return color;
        }

        public long getActivationGameTick() {
            return activationGameTick;
        }

        public long getVisualSeed() {
            return visualSeed;
        }
    }

    /**
     * The saved form of an active Susanoo. The constructor enforces a matching stage id, a
     * non-null color, a non-negative activation tick and a slot from 1-6, so any instance built
     * from NBT is already consistent.
     */
    private static final class ModeState {
        private final String requirementId;
        private final int stage;
        private final SusanooColor color;
        private final long activationGameTick;
        private final long visualSeed;
        private final int slot;

        private ModeState(
                String requirementId,
                int stage,
                SusanooColor color,
                long activationGameTick,
                long visualSeed,
                int slot
        ) {
            requireStage(requirementId, stage);
            if (color == null || activationGameTick < 0L || !ShinobiBuildSystem.isNormalSlot(slot)) {
                throw new IllegalStateException("Saved Susanoo state is invalid.");
            }
            this.requirementId = requirementId;
            this.stage = stage;
            this.color = color;
            this.activationGameTick = activationGameTick;
            this.visualSeed = visualSeed;
            this.slot = slot;
        }

        /**
         * Writes every field plus the schema version. The color is stored as its id string rather
         * than its ordinal and is read back through SusanooColor.requireById.
         */
        private CompoundNBT toNbt() {
            CompoundNBT state = new CompoundNBT();
            state.func_74768_a(VERSION_KEY, ACTIVE_STATE_SCHEMA_VERSION);
            state.func_74778_a(REQUIREMENT_KEY, requirementId);
            state.func_74768_a(STAGE_KEY, stage);
            state.func_74778_a(COLOR_KEY, color.getId());
            state.func_74772_a(ACTIVATION_TICK_KEY, activationGameTick);
            state.func_74772_a(VISUAL_SEED_KEY, visualSeed);
            state.func_74768_a(SLOT_KEY, slot);
            return state;
        }

        /**
         * Each field is required with its exact NBT type. A missing or wrongly typed field, an
         * empty string, or a different version throws, and readState turns that into deletion.
         */
        private static ModeState fromNbt(CompoundNBT state) {
            int version = requireInt(state, VERSION_KEY);
            if (version != ACTIVE_STATE_SCHEMA_VERSION) {
                throw new IllegalStateException("Unsupported Susanoo active-state version: " + version + ".");
            }
            String requirement = requireString(state, REQUIREMENT_KEY);
            int stage = requireInt(state, STAGE_KEY);
            SusanooColor color = SusanooColor.requireById(requireString(state, COLOR_KEY), "saved Susanoo state");
            long activationTick = requireLong(state, ACTIVATION_TICK_KEY);
            long visualSeed = requireLong(state, VISUAL_SEED_KEY);
            int slot = requireInt(state, SLOT_KEY);
            return new ModeState(requirement, stage, color, activationTick, visualSeed, slot);
        }

        /**
         * The type check rejects a missing key as well as a key of another type, so a default zero
         * is never returned.
         */
        private static int requireInt(CompoundNBT state, String key) {
            if (!state.func_150297_b(key, TAG_INT))
                throw new IllegalStateException("Susanoo state requires integer field '" + key + "'.");
            return state.func_74762_e(key);
        }

        private static long requireLong(CompoundNBT state, String key) {
            if (!state.func_150297_b(key, TAG_LONG))
                throw new IllegalStateException("Susanoo state requires long field '" + key + "'.");
            return state.func_74763_f(key);
        }

        /**
         * An empty string counts as missing, so an empty requirement or color id is rejected
         * before any lookup.
         */
        private static String requireString(CompoundNBT state, String key) {
            if (!state.func_150297_b(key, TAG_STRING) || state.func_74779_i(key).isEmpty()) {
                throw new IllegalStateException("Susanoo state requires string field '" + key + "'.");
            }
            return state.func_74779_i(key);
        }
    }
}
