/*
 * Tracks, per server player, at most one Susanoo weapon action: aiming and then shooting a
 * projectile weapon (an arrow or a Yasaka bead), or holding an equipped Stage 3 to 5 blade. The
 * cast entry points startAiming, releaseShot and toggleEquipped replace the player's entry in
 * STATES. Each change bumps a per-player revision and is sent to clients through
 * SusanooWeaponStateNetwork. The end-of-tick player handler rechecks authority, moves the held
 * bead, launches the projectile after the release delay and clears the action when its duration
 * ends. Death, logout, dimension change, slot edits and Susanoo mode changes cancel or revalidate
 * the action, and a stage-entry check auto-equips the best unlocked blade in Stages 4 and 5.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfiles;
import net.mcreator.iceeramen.systems.progression.SusanooStageThreeRigProfile;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileHelper;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Authoritative server state for Stage 3 weapon throws and Stage 4/5
 * equipped blades.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SusanooWeaponActionSystem {
    /** Ticks after release before the server launches the projectile. */
    public static final int RELEASE_DELAY_TICKS = 3;
    /** Length of the shooting action in ticks. */
    public static final int SHOOT_ANIMATION_TICKS = 7;
    /** Forty seconds. */
    public static final int BASE_COOLDOWN_TICKS = 16 * 50;
    /** Thirty seconds. */
    public static final int YASAKA_COOLDOWN_TICKS = 12 * 50;
    /**
     * Spent by fire() only on the launch tick; if the spend fails, the action is cancelled and
     * nothing launches.
     */
    public static final double BASE_CHAKRA_COST = 100.0D;
    /**
     * Maximum reach, in blocks, of the block ray trace in freezeCrosshairTarget; a matching entity
     * along that path takes precedence over the block end point.
     */
    public static final double TARGET_RANGE = 160.0D;

    /** Client action phases. */
    public enum Phase {
        /**
         * Only ever sent by cancel(), with stage 0 and tick 0; STATES never holds a CLEAR state.
         */
        CLEAR,
        /**
         * Set by startAiming; on each tick the held Yasaka bead, if there is one, follows the
         * crosshair.
         */
        AIMING,
        /**
         * Set by releaseShot; the projectile launches once the release delay has passed, and the
         * state is removed after the action duration.
         */
        SHOOTING,
        /**
         * Kept until it is toggled off, cancelled or invalidated; apart from the authority check,
         * the tick handler does nothing with it.
         */
        EQUIPPED
    }

    // Distance of the arrow launch point ahead of the hand socket along the
    // look direction, in item units; multiplied by the weapon's item scale.
    private static final double AUTHORED_ARROW_SOCKET_FORWARD = 0.3744958750E0D;
    // Yasaka launch point ahead of the body, in authored pixels (1/16 block) at runtime scale.
    private static final double YASAKA_SOCKET_FORWARD_UNITS = 10.0D;

    /**
     * At most one action per player. A phase change replaces the whole entry; only the fired flag
     * and the held bead are edited in place. Weak keys let entries go once the player objects are
     * no longer referenced elsewhere.
     */
    private static final Map<ServerPlayerEntity, ActionState> STATES = new WeakHashMap<>();
    /**
     * Last revision issued per player. It outlives the STATES entry across cancels, so numbers
     * keep rising, and it is removed only on logout.
     */
    private static final Map<ServerPlayerEntity, Integer> REVISIONS = new WeakHashMap<>();

    /** Slot value used for blades the server equips automatically. */
    static final int AUTO_SLOT = 0;
    /** Server-local (like {@link #REVISIONS}): the Susanoo stage last observed per player. */
    private static final java.util.Map<ServerPlayerEntity, Integer> AUTO_EQUIPPED_STAGE = new java.util.WeakHashMap<>();

    /**
     * Static-only holder; never instantiated.
     */
    private SusanooWeaponActionSystem() {}

    /**
     * Starts aiming with the weapon mapped to the cast's requirement. Any previous action is
     * cancelled first, which sends CLEAR and removes its bead, so the AIMING message carries a
     * newer revision. If the weapon cannot be used, it returns false without a message and leaves
     * no action.
     */
    public static boolean startAiming(JutsuCastContext context) {
        JutsuCastContext cast = JutsuCastContext.require(context, "Susanoo weapon aim");
        ServerPlayerEntity player = cast.getPlayer();
        SusanooWeaponDefinition definition = SusanooWeaponRegistry.resolve(
                player, SusanooWeaponRegistry.stageForRequirement(cast.getRequirement().getId()));
        if (!SusanooWeaponRegistry.canUse(player, definition)) {
            cast.suppressFailureMessage();
            cancel(player);
            return false;
        }

        cancel(player);
        SusanooModeSystem.ActiveState active = SusanooModeSystem.getActiveState(player);
        YasakaBeadProjectiles.YasakaBeadProjectile heldYasaka = null;
        if (definition.getKind() == SusanooWeaponDefinition.Kind.YASAKA_BEADS) {
            Vector3d yasakaOrigin = resolveYasakaOrigin(player, active);
            // The held bead starts out facing the current crosshair target, so it points the right
            // way before the first tick update.
            Vector3d initialDirection = freezeCrosshairTarget(player).func_178788_d(yasakaOrigin);
            // The visual seed is XORed with the world time, so repeated casts within one Susanoo
            // get different seeds.
            heldYasaka = YasakaBeadCastHelper.spawnHeld(
                    (ServerWorld) player.field_70170_p, player, yasakaOrigin, initialDirection,
                    active.getColor().getPackedRgb(), yasakaStageScale(active),
                    active.getVisualSeed() ^ player.field_70170_p.func_82737_E());
        }

        // The revision is taken after cancel(). For example, with a last revision of 4, a previous
        // action makes cancel send CLEAR with 5 and AIMING goes out with 6; with no previous
        // action, AIMING gets 5.
        int revision = nextRevision(player);
        ActionState state = new ActionState(cast.getSlot(), definition, Phase.AIMING, revision,
                player.field_70170_p.func_82737_E(), null, false, heldYasaka);
        STATES.put(player, state);
        SusanooWeaponStateNetwork.send(player, definition.getWeaponStage(), Phase.AIMING,
                revision, state.animationStartTick);
        return true;
    }

    /**
     * Accepted only while aiming from the same slot with authority intact; any mismatch cancels,
     * so a stale aim does not linger. The held bead reference is carried into the SHOOTING state
     * so that fire() can remove it.
     */
    public static boolean releaseShot(JutsuCastContext context) {
        JutsuCastContext cast = JutsuCastContext.require(context, "Susanoo weapon release");
        ServerPlayerEntity player = cast.getPlayer();
        ActionState current = STATES.get(player);
        if (current == null || current.phase != Phase.AIMING || current.slot != cast.getSlot()
                || !retainsAuthority(player, current)) {
            cast.suppressFailureMessage();
            cancel(player);
            return false;
        }

        long now = player.field_70170_p.func_82737_E();
        int revision = nextRevision(player);
        // The server freezes the aim at the release moment; the projectile is
        // launched later by fire() once the release delay has passed.
        ActionState shooting = new ActionState(current.slot, current.definition, Phase.SHOOTING,
                revision, now, freezeCrosshairTarget(player), false, current.heldYasaka);
        STATES.put(player, shooting);
        SusanooWeaponStateNetwork.send(player, current.definition.getWeaponStage(), Phase.SHOOTING,
                revision, now);
        return true;
    }

    /**
     * Toggles an equipped Stage 3..5 blade from a slot. Equipping a different
     * blade uses the casting slot; toggling off requires the identical weapon
     * and slot that toggled it on.
     */
    public static boolean toggleEquipped(JutsuCastContext context) {
        JutsuCastContext cast = JutsuCastContext.require(context, "Susanoo sword toggle");
        int weaponStage = SusanooWeaponRegistry.stageForRequirement(cast.getRequirement().getId());
        // Any stage outside 3 to 5 throws, unlike the usability failures below, which return false
        // quietly.
        if (weaponStage < 3 || weaponStage > 5) {
            throw new IllegalStateException("Susanoo sword toggle received a non-sword weapon slot.");
        }
        ServerPlayerEntity player = cast.getPlayer();
        SusanooWeaponDefinition definition = SusanooWeaponRegistry.resolve(player, weaponStage);
        if (definition == null || !definition.isEquipment()
                || !SusanooWeaponRegistry.canUse(player, definition)) {
            cast.suppressFailureMessage();
            cancel(player);
            return false;
        }

        // When the same blade is already equipped there are three outcomes. From the auto slot,
        // the casting slot adopts it. From the same slot, it is toggled off. From a different real
        // slot, the code falls through and re-equips it under the new slot with a new revision.
        ActionState current = STATES.get(player);
        if (current != null && current.phase == Phase.EQUIPPED
                && current.definition == definition) {
            if (current.slot == AUTO_SLOT) {
                // An auto-equipped blade is taken over by the casting slot. The
                // revision and start tick are kept, so nothing is resent or restarted.
                STATES.put(player, new ActionState(cast.getSlot(), definition, Phase.EQUIPPED,
                        current.revision, current.animationStartTick, null, false, null));
                return true;
            }
            if (current.slot == cast.getSlot()) {
                cancel(player);
                return true;
            }
        }
        equip(player, cast.getSlot(), definition);
        return true;
    }

    /**
     * Cancels first, so the previous action's bead and blocking pose are cleared and a CLEAR
     * message goes out before the EQUIPPED one.
     */
    private static void equip(ServerPlayerEntity player, int slot, SusanooWeaponDefinition definition) {
        cancel(player);
        int revision = nextRevision(player);
        long now = player.field_70170_p.func_82737_E();
        ActionState equipped = new ActionState(slot, definition, Phase.EQUIPPED,
                revision, now, null, false, null);
        STATES.put(player, equipped);
        SusanooWeaponStateNetwork.send(player, definition.getWeaponStage(), Phase.EQUIPPED,
                revision, now);
    }

    /**
     * While the player is in an active Stage 4 or 5 Susanoo, equips the best
     * unlocked blade once per stage entry. A non-equipped action in progress is
     * left alone, and an identical equipped blade is not re-equipped.
     */
    private static void autoEquipOnStageEntry(ServerPlayerEntity player) {
        // Reduces the mode to 4, 5 or 0; 0 covers no Susanoo and every other stage.
        int stage = SusanooModeSystem.isActiveStage(player, 4) ? 4
                : SusanooModeSystem.isActiveStage(player, 5) ? 5 : 0;
        if (stage == 0) {
            // Leaving Stage 4 or 5 forgets the stage last seen, so the next entry counts as new
            // and auto-equips again.
            if (!AUTO_EQUIPPED_STAGE.isEmpty()) {
                AUTO_EQUIPPED_STAGE.remove(player);
            }
            return;
        }
        // put() records the stage and returns the old one. A repeat of the same stage returns
        // early; a fresh entry or a change from 4 to 5 continues.
        Integer previous = AUTO_EQUIPPED_STAGE.put(player, stage);
        if (previous != null && previous == stage) {
            return;
        }
        ActionState current = STATES.get(player);
        if (current != null && current.phase != Phase.EQUIPPED) {
            return; // an aim or throw in progress is not overridden
        }
        // Nothing happens when no blade is unlocked. An identical blade that is already equipped
        // keeps its slot and revision.
        SusanooWeaponDefinition best = bestUnlockedBlade(player);
        if (best != null && (current == null || current.definition != best)) {
            equip(player, AUTO_SLOT, best);
        }
    }

    /** Highest-stage unlocked Stage 3..5 blade, or {@code null} when none exists yet. */
    @Nullable
    static SusanooWeaponDefinition bestUnlockedBlade(ServerPlayerEntity player) {
        // Scans from stage 5 down to 3 and returns the first blade that passes every check, so a
        // usable stage 5 blade beats stage 4 and 3. Besides passing canUse, a blade needs a
        // main-hand item and its stage's unlock.
        for (int weaponStage = 5; weaponStage >= 3; weaponStage--) {
            SusanooWeaponDefinition definition = SusanooWeaponRegistry.resolve(player, weaponStage);
            if (definition != null && definition.isEquipment()
                    && definition.itemForHand(Hand.MAIN_HAND) != null
                    && SusanooWeaponRegistry.canUse(player, definition)
                    && JutsuRequirementHelper.hasUnlock(player, SusanooWeaponRegistry.unlockId(weaponStage))) {
                return definition;
            }
        }
        return null;
    }

    public static boolean isDisplayingWeapon(LivingEntity owner) {
        // Any live weapon state counts, regardless of Susanoo mode;
        // cancel() discards the state when it is no longer valid.
        return owner instanceof ServerPlayerEntity && STATES.containsKey((ServerPlayerEntity) owner);
    }

    @Nullable
    public static ActionSnapshot getSnapshot(ServerPlayerEntity player) {
        // Returns a separate copy of the stage, phase, revision and start tick, or null for a null
        // player or when there is no action.
        ActionState state = player == null ? null : STATES.get(player);
        return state == null ? null : new ActionSnapshot(state.definition.getWeaponStage(),
                state.phase, state.revision, state.animationStartTick);
    }

    @Nullable
    public static SusanooWeaponDefinition getEquippedDefinition(ServerPlayerEntity player) {
        // Only an EQUIPPED state whose definition is equipment counts; aiming or shooting gives
        // null.
        ActionState state = player == null ? null : STATES.get(player);
        return state != null && state.phase == Phase.EQUIPPED && state.definition.isEquipment()
                ? state.definition : null;
    }

    /**
     * Every teardown path ends here. With no action it does nothing and sends nothing. The entry
     * is removed before the side effects, so a caller that reads STATES afterwards, such as
     * onPlayerTick after fire(), sees no action.
     */
    public static void cancel(ServerPlayerEntity player) {
        if (player == null) return;
        ActionState removed = STATES.remove(player);
        if (removed == null) return;
        // A weapon with a shield may have left the player in an active-hand
        // (blocking) pose; stop it when the weapon goes away.
        if (removed.definition.hasShield()) {
            player.func_184602_cy();
        }
        removeHeldYasaka(removed);
        // CLEAR also takes a new revision, so it is ordered after the action it clears.
        int revision = nextRevision(player);
        SusanooWeaponStateNetwork.send(player, 0, Phase.CLEAR, revision, 0L);
    }

    /**
     * Synchronizes a Susanoo mode transition without resetting an action that
     * is still valid; actions that lost their authority are cancelled, then the
     * stage-entry auto-equip runs.
     */
    public static void onSusanooStateChanged(ServerPlayerEntity player) {
        ActionState state = player == null ? null : STATES.get(player);
        // Revalidation runs before auto-equip, so a blade that lost authority is cleared first and
        // the stage check can then equip a replacement in the same call.
        if (state != null && !retainsAuthority(player, state)) cancel(player);
        if (player != null) autoEquipOnStageEntry(player);
    }

    /**
     * Cancels the weapon action bound to the given slot when that slot's
     * content changes.
     */
    public static void cancelForSlotMutation(ServerPlayerEntity player, int slot) {
        // Only the slot number is compared, so a state bound to AUTO_SLOT is also cancelled when
        // slot 0 changes.
        ActionState state = player == null ? null : STATES.get(player);
        if (state != null && state.slot == slot) cancel(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, for server players only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        // Auto-equip is decided server-side; clients only receive the synced state.
        autoEquipOnStageEntry(player);
        ActionState state = STATES.get(player);
        if (state == null) return;
        // Authority is rechecked on every tick. Losing the unlock, the slot assignment or the
        // weapon's usability ends any phase within one tick.
        if (!retainsAuthority(player, state)) {
            cancel(player);
            return;
        }
        if (state.phase == Phase.AIMING) {
            updateHeldYasaka(player, state);
            return;
        }
        if (state.phase == Phase.EQUIPPED) return;
        if (state.phase != Phase.SHOOTING) return;
        // Elapsed time counts from the release tick. For an arrow released at tick 100, fire runs
        // at 103 and the action clears at 107. A Yasaka bead has a delay of 0, so it fires at the
        // first check and clears at 102.
        long elapsed = player.field_70170_p.func_82737_E() - state.animationStartTick;
        // The fired flag limits each action to a single launch, because elapsed stays past the
        // delay on later ticks.
        if (!state.fired && elapsed >= releaseDelayTicks(state.definition)) {
            fire(player, state);
            // fire() can cancel on an authority or chakra failure, so the state is fetched again
            // rather than reused.
            state = STATES.get(player);
            if (state == null) return;
        }
        if (elapsed >= actionDurationTicks(state.definition)) cancel(player);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Clearing the stage record means that respawning into Stage 4 or 5 counts as a new entry.
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            cancel((ServerPlayerEntity) event.getEntityLiving());
            AUTO_EQUIPPED_STAGE.remove((ServerPlayerEntity) event.getEntityLiving());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            cancel((ServerPlayerEntity) event.getPlayer());
            // REVISIONS is dropped after cancel(), because cancel writes a new revision itself; in
            // the reverse order an entry would be left behind.
            REVISIONS.remove((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            cancel((ServerPlayerEntity) event.getPlayer());
            // As on death, the stage record is dropped, so auto-equip runs again after the change
            // if the mode is still active; REVISIONS is kept.
            AUTO_EQUIPPED_STAGE.remove((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Handles only a player who starts tracking another player; the message carries the
        // current revision, so the tracker starts in step.
        if (!(event.getPlayer() instanceof ServerPlayerEntity)
                || !(event.getTarget() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity owner = (ServerPlayerEntity) event.getTarget();
        ActionState state = STATES.get(owner);
        if (state != null) {
            // A player who starts tracking the owner receives the current state immediately.
            SusanooWeaponStateNetwork.sendTo((ServerPlayerEntity) event.getPlayer(), owner,
                    state.definition.getWeaponStage(), state.phase, state.revision, state.animationStartTick);
        }
    }

    /**
     * Launches the projectile for a SHOOTING state. The requirement is looked up by stage to build
     * a fresh cast context for the slot, which charges chakra and sets the cooldown; a missing
     * requirement throws.
     */
    private static void fire(ServerPlayerEntity player, ActionState state) {
        // Re-validate at the launch moment.
        if (!retainsAuthority(player, state)) {
            cancel(player);
            return;
        }
        JutsuRequirement requirement = JutsuRequirementRegistry.get(
                SusanooWeaponRegistry.requirementId(state.definition.getWeaponStage()));
        if (requirement == null) throw new IllegalStateException("Missing Stage 3 Susanoo weapon requirement.");
        JutsuCastContext cast = new JutsuCastContext(player, state.slot, requirement);
        // Chakra is spent and the cooldown set only on the launch tick.
        if (!cast.spendChakra(BASE_CHAKRA_COST)) {
            cast.suppressFailureMessage();
            cancel(player);
            return;
        }
        // Yasaka beads use the 600-tick cooldown (12 × 50); other weapons use the 800-tick one (16
        // × 50).
        cast.setCooldown(cooldownTicks(state.definition));

        SusanooModeSystem.ActiveState active = SusanooModeSystem.getActiveState(player);
        boolean yasaka = state.definition.getKind() == SusanooWeaponDefinition.Kind.YASAKA_BEADS;
        // The origin is computed again at launch, so it follows the rig or player position of this
        // tick, while the aim point stays the one frozen at release.
        Vector3d origin = yasaka ? resolveYasakaOrigin(player, active) : resolveMuzzle(player, active);
        Vector3d fallback = player.func_70040_Z();
        Vector3d direction = state.frozenTarget == null
                ? fallback
                : state.frozenTarget.func_178788_d(origin);
        // If no target was frozen, or the offset to the target is nearly zero, the player's look
        // vector is used, so a zero-length direction is never normalized.
        if (direction.func_189985_c() < 1.0E-8D) direction = fallback;
        if (yasaka) {
            // The held aiming bead is removed just before the real bead spawns, so only the
            // launched bead remains.
            removeHeldYasaka(state);
            YasakaBeadCastHelper.spawn((ServerWorld) player.field_70170_p, player, origin,
                    direction.func_72432_b(), active.getColor().getPackedRgb(),
                    yasakaStageScale(active), active.getVisualSeed() ^ player.field_70170_p.func_82737_E());
        } else {
            AmaterasuArrowCastHelper.spawnSusanooWeaponArrow(
                    (ServerWorld) player.field_70170_p, player, origin, direction.func_72432_b(),
                    active.getColor().getPackedRgb(), weaponScale(active),
                    active.getVisualSeed() ^ player.field_70170_p.func_82737_E());
        }
        // Set on the instance still stored in STATES, so the tick handler sees it without another
        // put.
        state.fired = true;
    }

    /**
     * Runs on each AIMING tick; non-Yasaka weapons return at once. A missing or removed bead is
     * spawned again; otherwise the existing bead is repositioned at the origin and turned toward
     * the crosshair.
     */
    private static void updateHeldYasaka(ServerPlayerEntity player, ActionState state) {
        if (state.definition.getKind() != SusanooWeaponDefinition.Kind.YASAKA_BEADS) return;
        SusanooModeSystem.ActiveState active = SusanooModeSystem.getActiveState(player);
        // Losing the active Susanoo during the aim cancels the action instead of leaving a bead
        // with no origin to follow.
        if (active == null) {
            cancel(player);
            return;
        }
        Vector3d origin = resolveYasakaOrigin(player, active);
        // The held bead faces the current crosshair target.
        Vector3d facing = freezeCrosshairTarget(player).func_178788_d(origin);
        YasakaBeadProjectiles.YasakaBeadProjectile held = state.heldYasaka;
        if (held == null || held.field_70128_L) {
            held = YasakaBeadCastHelper.spawnHeld(
                    (ServerWorld) player.field_70170_p, player, origin, facing,
                    active.getColor().getPackedRgb(), yasakaStageScale(active),
                    active.getVisualSeed() ^ player.field_70170_p.func_82737_E());
            state.heldYasaka = held;
        } else {
            held.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
            held.func_213317_d(Vector3d.field_186680_a);
            held.orientToward(facing, false);
        }
    }

    private static void removeHeldYasaka(ActionState state) {
        // Removes the held aiming bead, if any, from the world.
        if (state == null || state.heldYasaka == null) return;
        if (!state.heldYasaka.field_70128_L) state.heldYasaka.func_70106_y();
        // Cleared, so a second call does nothing, for example cancel() at the end of the action
        // after fire() already removed the bead.
        state.heldYasaka = null;
    }

    /** Whether the projectile is the held bead of a player who is still aiming with authority. */
    static boolean ownsHeldYasaka(YasakaBeadProjectiles.YasakaBeadProjectile projectile) {
        if (projectile == null || !projectile.isHeldVisual()) return false;
        Entity owner = projectile.func_234616_v_();
        if (!(owner instanceof ServerPlayerEntity)) return false;
        ActionState state = STATES.get((ServerPlayerEntity) owner);
        // The identity comparison rejects a bead left from a replaced action, even if that bead is
        // still alive.
        return state != null && state.phase == Phase.AIMING
                && state.heldYasaka == projectile
                && retainsAuthority((ServerPlayerEntity) owner, state);
    }

    /**
     * Arrows wait RELEASE_DELAY_TICKS (3) after release; Yasaka beads use 0 and launch at the
     * first check.
     */
    private static int releaseDelayTicks(SusanooWeaponDefinition definition) {
        return definition.getKind() == SusanooWeaponDefinition.Kind.YASAKA_BEADS
                ? 0 : RELEASE_DELAY_TICKS;
    }

    /**
     * Yasaka actions end 2 ticks after release and arrows after SHOOT_ANIMATION_TICKS (7). Both
     * are longer than their release delay, so the launch check always runs before the clear.
     */
    private static int actionDurationTicks(SusanooWeaponDefinition definition) {
        return definition.getKind() == SusanooWeaponDefinition.Kind.YASAKA_BEADS
                ? 2 : SHOOT_ANIMATION_TICKS;
    }

    private static int cooldownTicks(SusanooWeaponDefinition definition) {
        return definition.getKind() == SusanooWeaponDefinition.Kind.YASAKA_BEADS
                ? YASAKA_COOLDOWN_TICKS : BASE_COOLDOWN_TICKS;
    }

    /**
     * Shared validity test for every phase. The stored definition must still be the exact instance
     * the registry resolves for its stage, so any change in the weapon the player resolves to ends
     * the action.
     */
    private static boolean retainsAuthority(ServerPlayerEntity player, ActionState state) {
        if (player == null || state == null || !player.func_70089_S()
                || player.func_175149_v()) return false;
        if (state.definition != SusanooWeaponRegistry.resolve(player, state.definition.getWeaponStage())
                || !SusanooWeaponRegistry.canUse(player, state.definition)) {
            return false;
        }
        int weaponStage = state.definition.getWeaponStage();
        // Server-equipped blades (slot == AUTO_SLOT) need only the unlock,
        // not a combat slot assignment.
        if (state.slot == AUTO_SLOT) {
            return JutsuRequirementHelper.hasUnlock(player,
                    SusanooWeaponRegistry.unlockId(weaponStage));
        }
        // An action cast from a slot needs the weapon's requirement still assigned to that exact
        // combat slot.
        return ShinobiBuildSystem.hasCombatSlotAssignment(
                player, state.slot, SusanooWeaponRegistry.requirementId(weaponStage));
    }

    /**
     * Finds the point the crosshair aims at, up to TARGET_RANGE blocks away. A block ray trace
     * from the eye, ignoring fluids, sets the end point. An entity search between the eye and that
     * end point then accepts only living entities that pass isValidHostileTarget. An entity hit
     * wins over the block point; with neither, the point at full range is used.
     */
    private static Vector3d freezeCrosshairTarget(ServerPlayerEntity player) {
        Vector3d eye = player.func_174824_e(1.0F);
        Vector3d look = player.func_70040_Z();
        // A zero look vector falls back to +Z, so the normalization below never works on a zero
        // length.
        if (look.func_189985_c() < 1.0E-8D) look = new Vector3d(0.0D, 0.0D, 1.0D);
        look = look.func_72432_b();
        Vector3d maximumEnd = eye.func_178787_e(look.func_186678_a(TARGET_RANGE));
        BlockRayTraceResult blockHit = player.field_70170_p.func_217299_a(
                new RayTraceContext(eye, maximumEnd, RayTraceContext.BlockMode.COLLIDER,
                        RayTraceContext.FluidMode.NONE, player));
        Vector3d end = blockHit == null || blockHit.func_216346_c() == RayTraceResult.Type.MISS
                ? maximumEnd : blockHit.func_216347_e();
        // The entity search box is built from the player's box toward the end point and padded by
        // 2.0, so the search covers only as far as the block hit.
        AxisAlignedBB search = player.func_174813_aQ()
                .func_216361_a(look.func_186678_a(eye.func_72438_d(end))).func_186662_g(2.0D);
        EntityRayTraceResult entityHit = ProjectileHelper.func_221269_a(
                player.field_70170_p, player, eye, end, search,
                candidate -> candidate instanceof LivingEntity
                        && AmaterasuArrowCastHelper.isValidHostileTarget(player, (LivingEntity) candidate));
        return entityHit == null ? end : entityHit.func_216347_e();
    }

    /**
     * Arrow launch point. For Stage 4 and above it is the hand socket of the linked rig when one
     * is cached; otherwise it is the grounded hand socket at the player's position and body yaw.
     * The point is then pushed along the look direction, by about 0.749 blocks with an item scale
     * of 2.0.
     */
    private static Vector3d resolveMuzzle(ServerPlayerEntity player, SusanooModeSystem.ActiveState active) {
        // Below Stage 4 the Stage 3 profile for the type is used. At Stage 4 or above with no
        // cached rig, the grounded socket still uses the piloted profile.
        SusanooPilotedRigProfile profile = active.getStage() >= 4
                ? SusanooPilotedRigProfiles.require(active.getType(), active.getStage())
                : SusanooStageThreeRigProfile.require(active.getType());
        if (active.getStage() >= 4) {
            SusanooPilotEntity rig = SusanooPilotLifecycle.findCachedLinkedProxy(player);
            if (rig != null) {
                return SusanooBasicAttackNetwork.defaultHandSocketOrigin(rig.func_213303_ch(),
                        rig.field_70761_aq, false, profile).func_178787_e(
                        player.func_70040_Z().func_72432_b().func_186678_a(
                                AUTHORED_ARROW_SOCKET_FORWARD * profile.getItemScale()));
            }
        }
        return SusanooBasicAttackNetwork.groundedHandSocketOrigin(
                player.func_213303_ch(), player.field_70761_aq, false, profile).func_178787_e(
                player.func_70040_Z().func_72432_b().func_186678_a(
                        AUTHORED_ARROW_SOCKET_FORWARD * profile.getItemScale()));
    }

    private static Vector3d resolveYasakaOrigin(ServerPlayerEntity player,
                                                SusanooModeSystem.ActiveState active) {
        SusanooPilotedRigProfile profile = active.getStage() >= 4
                ? SusanooPilotedRigProfiles.require(active.getType(), active.getStage())
                : SusanooStageThreeRigProfile.require(active.getType());
        Vector3d body = player.func_213303_ch();
        float bodyYaw = player.field_70761_aq;
        if (active.getStage() >= 4) {
            SusanooPilotEntity rig = SusanooPilotLifecycle.findCachedLinkedProxy(player);
            if (rig != null) {
                body = rig.func_213303_ch();
                bodyYaw = rig.field_70761_aq;
            }
        }
        // Converts the body yaw from degrees to radians for the horizontal facing vector.
        float radians = bodyYaw * ((float) Math.PI / 180.0F);
        Vector3d shellForward = new Vector3d(-MathHelper.func_76126_a(radians), 0.0D,
                MathHelper.func_76134_b(radians));
        // The socket sits at 62% of the rig's collision height, measured forward
        // from the body position in runtime-scaled pixels.
        double socketForward = profile.getRuntimeScale() * YASAKA_SOCKET_FORWARD_UNITS / 16.0D;
        // For example, with runtime scale 2.0 and collision height 10, the origin sits 6.2 above
        // the body position and 1.25 blocks ahead of it (2.0 × 10 / 16).
        return body.func_72441_c(0.0D, profile.getCollisionHeight() * 0.62D, 0.0D)
                .func_178787_e(shellForward.func_186678_a(socketForward));
    }

    /**
     * Item scale from the same profile choice that resolveMuzzle uses, passed to the arrow spawn.
     */
    private static double weaponScale(SusanooModeSystem.ActiveState active) {
        SusanooPilotedRigProfile profile = active.getStage() >= 4
                ? SusanooPilotedRigProfiles.require(active.getType(), active.getStage())
                : SusanooStageThreeRigProfile.require(active.getType());
        return profile.getItemScale();
    }

    static double yasakaStageScale(SusanooModeSystem.ActiveState active) {
        // Clamps the stage minus 2 into the range 1 to 3: Stage 3 gives 1, Stage 4 gives 2, Stage
        // 5 and above give 3, and anything below 3 gives 1.
        return Math.max(1.0D, Math.min(3.0D, active.getStage() - 2.0D));
    }

    /**
     * Per-player counter starting at 1. On int overflow the incremented value turns negative and
     * is reset to 1, so every revision issued is positive.
     */
    private static int nextRevision(ServerPlayerEntity player) {
        int next = REVISIONS.containsKey(player) ? REVISIONS.get(player) + 1 : 1;
        if (next < 0) next = 1;
        REVISIONS.put(player, next);
        return next;
    }

    /**
     * One player's action. Every field except fired and heldYasaka is final; a phase change builds
     * a new instance, and releaseShot hands the bead reference across.
     */
    private static final class ActionState {
        private final int slot;
        private final SusanooWeaponDefinition definition;
        private final Phase phase;
        private final int revision;
        private final long animationStartTick;
        /**
         * Aim point fixed at release; it is null outside SHOOTING.
         */
        private final Vector3d frozenTarget;
        private boolean fired;
        @Nullable
        private YasakaBeadProjectiles.YasakaBeadProjectile heldYasaka;

        private ActionState(int slot, SusanooWeaponDefinition definition, Phase phase,
                            int revision, long animationStartTick, @Nullable Vector3d frozenTarget,
                            boolean fired,
                            @Nullable YasakaBeadProjectiles.YasakaBeadProjectile heldYasaka) {
            this.slot = slot;
            this.definition = definition;
            this.phase = phase;
            this.revision = revision;
            this.animationStartTick = animationStartTick;
            this.frozenTarget = frozenTarget;
            this.fired = fired;
            this.heldYasaka = heldYasaka;
        }
    }

    /**
     * Read-only copy returned by getSnapshot; it leaves out the slot, the target and the bead.
     */
    public static final class ActionSnapshot {
        public final int weaponStage;
        public final Phase phase;
        public final int revision;
        public final long animationStartTick;

        private ActionSnapshot(int weaponStage, Phase phase, int revision, long animationStartTick) {
            this.weaponStage = weaponStage;
            this.phase = phase;
            this.revision = revision;
            this.animationStartTick = animationStartTick;
        }
    }
}
