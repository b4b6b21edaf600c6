/*
 * Drives the client half of a hold-to-interact session on mining facilities through the inventory
 * binding. Key and mouse events feed handleInventoryInput. On a press it resolves the targeted
 * facility, opens a session in SessionGate under a fresh sequence number and sends START. Repeats
 * and a per-tick heartbeat send KEEPALIVE, and a release, seen as an event or by polling the
 * window in tick, sends RELEASE. A second press, a lost target or a server acknowledgement ends
 * the session with a release latch that swallows the key until it is physically let go; with no
 * session, tick refreshes a throttled prompt text.
 */
package net.mcreator.iceeramen.client.facilities;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.client.structures.CreativeStructureRemovalClientInteraction;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityNetwork;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityOwnership;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityService;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityTileEntity;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class MiningFacilityClientInteraction {
    /**
     * Ticks between KEEPALIVE messages sent from tick while a session is active; key-repeat events
     * also send one and reset the count.
     */
    private static final int HEARTBEAT_INTERVAL_TICKS = 5;
    /**
     * Calls a resolved prompt is reused before the target is resolved again; the counter runs down
     * from 5 to 0 first, so the lookup repeats on the sixth call.
     */
    private static final int PROMPT_REFRESH_INTERVAL_TICKS = 5;
    /**
     * Holds the single session's facility, root, sequence and latch flag; every static method
     * shares it, so only one session can exist at a time.
     */
    private static final SessionGate SESSION = new SessionGate();

    /**
     * Input that started the current session; terminate keeps it so the latch can poll the key,
     * and only clearReleasedState clears it.
     */
    private static InputMappings.Input heldInput;
    private static int nextSequence;
    private static int ticksSinceHeartbeat;
    private static int ticksUntilPromptRefresh;
    private static UUID promptFacilityId;
    private static BlockPos promptRoot;
    private static String promptText = "";
    private static boolean promptCreativeMode;
    /**
     * Facility of the latest creative removal claim, forgotten again when that facility is
     * invalidated.
     */
    private static UUID lastCreativeRemovalFacilityId;
    private static long lastCreativeRemovalTick = Long.MIN_VALUE;

    private MiningFacilityClientInteraction() {
    }

    /**
     * Both entry points turn the raw code into an InputMappings.Input so keyboard and mouse
     * bindings share one path.
     */
    public static boolean handleInventoryKeyEvent(Minecraft minecraft, int key, int action) {
        return handleInventoryInput(minecraft, InputMappings.Type.KEYSYM.func_197944_a(key), action);
    }

    public static boolean handleInventoryMouseEvent(Minecraft minecraft, int button, int action) {
        return handleInventoryInput(minecraft, InputMappings.Type.MOUSE.func_197944_a(button), action);
    }

    /**
     * Action values follow GLFW: 0 release, 1 press, 2 repeat. Returns true when this class
     * consumed the event.
     */
    private static boolean handleInventoryInput(Minecraft minecraft, InputMappings.Input input, int action) {
        // Without the client fields the session depends on, all local state is dropped without
        // sending a message, and the event is left alone.
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71474_y == null
                || minecraft.field_71474_y.field_151445_Q == null) {
            cancel(false);
            return false;
        }

        KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
        // The direct key comparison also accepts the input when isActiveAndMatches rejects it, so
        // the binding's own conditions cannot hide a press from the session.
        boolean matches = inventory.isActiveAndMatches(input) || input.equals(inventory.getKey());
        if (!matches) {
            return false;
        }

        // While latched, every matching event is swallowed so a key still held from an ended
        // session cannot act; the release event lifts the latch.
        if (SESSION.isReleaseLatched()) {
            clearBinding(inventory);
            if (action == 0) {
                clearReleasedState();
            }
            return true;
        }

        if (action == 1) {
            // A press is left alone when field_71462_r is set or the field_228046_af_ binding is
            // down.
            if (minecraft.field_71462_r != null) {
                return false;
            }
            if (minecraft.field_71474_y.field_228046_af_ != null && minecraft.field_71474_y.field_228046_af_.func_151470_d()) {
                return false;
            }
            MiningFacilityTileEntity target = MiningFacilityService.resolveInteractionTarget(minecraft.field_71441_e, minecraft.field_71439_g);
            if (target == null || target.getFacilityId() == null) {
                return false;
            }
            if (SESSION.isActive()) {
                // A second press during an active session cancels it and latches until release.
                cancel(true);
                clearBinding(inventory);
                return true;
            }
            // The number is drawn before begin, so a rejected begin still uses one up;
            // acknowledgeInactiveSession only accepts a reply carrying the session's number.
            int sequence = nextSequence();
            // begin fails while latched or when an id is missing; the press is consumed either
            // way.
            if (!beginSession(target.getFacilityId(), target.func_174877_v().func_185334_h(), sequence)) {
                clearBinding(inventory);
                return true;
            }
            // Remembered so tick and the latch can poll the physical key instead of waiting for
            // events.
            heldInput = input;
            ticksSinceHeartbeat = 0;
            clearBinding(inventory);
            MiningFacilityNetwork.sendInteraction(SESSION.getFacilityId(), SESSION.getRoot(), MiningFacilityNetwork.InteractionAction.START, SESSION.getSequence());
            return true;
        }

        // Release and repeat events are taken only while a session runs; otherwise they pass
        // through.
        if (!SESSION.isActive()) {
            return false;
        }

        // While a session owns the key, release ends it and repeat keeps it alive.
        clearBinding(inventory);
        if (action == 0) {
            MiningFacilityNetwork.sendInteraction(SESSION.getFacilityId(), SESSION.getRoot(), MiningFacilityNetwork.InteractionAction.RELEASE, SESSION.getSequence());
            clearReleasedState();
        } else if (action == 2) {
            heartbeat();
        }
        return true;
    }

    /**
     * Returns true while a session or a release latch holds the key. Without a session, the prompt
     * is refreshed and the latch polled. With one, the prompt is hidden and the client fields,
     * held input, target validity and heartbeat are checked in that order.
     */
    public static boolean tick(Minecraft minecraft) {
        if (!SESSION.isActive()) {
            refreshPrompt(minecraft);
            return tickReleaseLatch(minecraft);
        }
        clearPrompt();
        // A missing client field or a set field_71462_r ends the session with CANCEL and a latch.
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71462_r != null
                || minecraft.field_71474_y == null || minecraft.field_71474_y.field_151445_Q == null) {
            cancel(true);
            return false;
        }

        KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
        // Polling catches a release whose event never reached handleInventoryInput; the session
        // then ends as an event release would.
        if (!isPhysicalInputDown(minecraft, heldInput)) {
            MiningFacilityNetwork.sendInteraction(SESSION.getFacilityId(), SESSION.getRoot(), MiningFacilityNetwork.InteractionAction.RELEASE, SESSION.getSequence());
            clearReleasedState();
            return false;
        }
        if (!MiningFacilityService.isClientInteractionTargetValid(minecraft.field_71441_e, minecraft.field_71439_g, SESSION.getFacilityId(), SESSION.getRoot())) {
            cancel(true);
            return false;
        }
        clearBinding(inventory);
        // Example: the counter sits at 4, this tick raises it to 5, KEEPALIVE is sent and
        // heartbeat resets it to 0.
        if (++ticksSinceHeartbeat >= HEARTBEAT_INTERVAL_TICKS) {
            heartbeat();
        }
        return true;
    }

    public static boolean isActive() {
        return SESSION.isActive();
    }

    public static boolean handleCreativeAttack(Minecraft minecraft) {
        return CreativeStructureRemovalClientInteraction.handleCreativeAttack(minecraft);
    }

    /**
     * Sends a CREATIVE_REMOVE claim under a fresh sequence without touching the session, and drops
     * the prompt so it is resolved again.
     */
    public static void sendCreativeRemovalClaim(UUID facilityId, BlockPos root) {
        if (facilityId == null || root == null) return;
        lastCreativeRemovalFacilityId = facilityId;
        MiningFacilityNetwork.sendInteraction(facilityId, root, MiningFacilityNetwork.InteractionAction.CREATIVE_REMOVE,
                nextSequence());
        clearPrompt();
    }

    /**
     * A matching session is reset without a message and without a latch. The prompt, the creative
     * removal record and the structure removal state for that id are dropped too.
     */
    public static void invalidateFacility(UUID facilityId) {
        if (facilityId == null) return;
        if (SESSION.isActive() && facilityId.equals(SESSION.getFacilityId())) {
            clearReleasedState();
        }
        if (facilityId.equals(promptFacilityId)) {
            clearPrompt();
        }
        if (facilityId.equals(lastCreativeRemovalFacilityId)) {
            lastCreativeRemovalFacilityId = null;
            lastCreativeRemovalTick = Long.MIN_VALUE;
        }
        CreativeStructureRemovalClientInteraction.invalidateStructure(facilityId);
    }

    public static String getPromptText() {
        return promptText;
    }

    /**
     * The session's facility takes precedence over the prompt target.
     */
    public static UUID getTargetedFacilityId() {
        return SESSION.isActive() ? SESSION.getFacilityId() : promptFacilityId;
    }

    static boolean isReleaseLatched() {
        return SESSION.isReleaseLatched();
    }

    static boolean beginSession(UUID facilityId, BlockPos root, int sequence) {
        return SESSION.begin(facilityId, root, sequence);
    }

    /**
     * Accepts a reply only for the session's current sequence; a null facility id matches any
     * facility. A match ends the session with a release latch.
     */
    static boolean acknowledgeInactiveSession(UUID facilityId, int sequence) {
        if (!SESSION.acknowledgeInactive(facilityId, sequence)) return false;
        ticksSinceHeartbeat = 0;
        return true;
    }

    /**
     * With notifyServer, an active session sends CANCEL and ends latched, keeping heldInput for
     * tickReleaseLatch, while an idle one is left untouched. Without it, everything is reset
     * locally, latch and prompt included, and nothing is sent.
     */
    public static void cancel(boolean notifyServer) {
        if (SESSION.isActive() && notifyServer) {
            MiningFacilityNetwork.sendInteraction(SESSION.getFacilityId(), SESSION.getRoot(), MiningFacilityNetwork.InteractionAction.CANCEL, SESSION.getSequence());
        }
        if (notifyServer && SESSION.isActive()) {
            SESSION.terminate(true);
            ticksSinceHeartbeat = 0;
        } else if (!notifyServer) {
            clearReleasedState();
            clearPrompt();
        }
    }

    /**
     * Reuses the shown prompt while the countdown runs, the target stays valid and the mode is
     * unchanged; a mode change or lost target forces an immediate lookup.
     */
    private static void refreshPrompt(Minecraft minecraft) {
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71462_r != null
                || minecraft.field_71474_y == null || minecraft.field_71474_y.field_151445_Q == null || SESSION.isReleaseLatched()
                || (minecraft.field_71474_y.field_228046_af_ != null && minecraft.field_71474_y.field_228046_af_.func_151470_d())) {
            clearPrompt();
            return;
        }

        boolean creativeMode = minecraft.field_71439_g.func_184812_l_() && !minecraft.field_71439_g.func_175149_v();
        if (ticksUntilPromptRefresh > 0) {
            ticksUntilPromptRefresh--;
            // With no prompt shown, the countdown still runs, so a missed target is not looked up
            // on every tick.
            if (promptFacilityId == null || promptRoot == null) {
                return;
            }
            // Keep the current prompt until the refresh interval ends, unless the target or mode changed.
            if (promptFacilityId != null && promptRoot != null && promptCreativeMode == creativeMode
                    && MiningFacilityService.isClientInteractionTargetValid(minecraft.field_71441_e, minecraft.field_71439_g,
                    promptFacilityId, promptRoot)) {
                return;
            }
        }
        // On a miss the identity is cleared but the countdown keeps this new value.
        ticksUntilPromptRefresh = PROMPT_REFRESH_INTERVAL_TICKS;
        MiningFacilityTileEntity target = MiningFacilityService.resolveInteractionTarget(minecraft.field_71441_e, minecraft.field_71439_g);
        if (target == null || target.getFacilityId() == null) {
            clearPromptIdentity();
            return;
        }
        promptFacilityId = target.getFacilityId();
        promptRoot = target.func_174877_v().func_185334_h();
        promptCreativeMode = creativeMode;
        promptText = promptFor(minecraft, target);
    }

    /**
     * Picks the text by precedence: owner or same-village player, then a facility admin in the
     * func_184812_l_ mode, then any player with a village, then the generic line.
     */
    private static String promptFor(Minecraft minecraft, MiningFacilityTileEntity target) {
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        String keyName = minecraft.field_71474_y.field_151445_Q.getKey().func_237520_d_().getString().toUpperCase(Locale.ROOT);
        String ownerId = target.getOwnerId();
        UUID personalOwner = MiningFacilityOwnership.personalPlayerId(ownerId);
        boolean owner = personalOwner != null && personalOwner.equals(minecraft.field_71439_g.func_110124_au());
        CompoundNBT missions = IceeMenuClientState.getMissions();
        VillageMissionTypes.VillageId playerVillage = VillageMissionTypes.VillageId.parse(missions.func_74779_i("player_village"));
        VillageMissionTypes.VillageId ownerVillage = MiningFacilityOwnership.village(ownerId);
        // A village match needs a parsed player village, so two null villages never count as a
        // match.
        owner |= playerVillage != null && playerVillage == ownerVillage;
        if (owner) {
            return "Tap " + keyName + " to Manage  |  Hold " + keyName + " to Collect";
        }
        // Admin rights come from the cached GUI snapshot, so this text appears only once a
        // snapshot for the facility is held.
        MiningFacilityGuiSnapshot known = MiningFacilityClientState.getSnapshot(target.getFacilityId());
        if (known != null && known.isFacilityAdmin() && minecraft.field_71439_g.func_184812_l_()
                && !minecraft.field_71439_g.func_175149_v()) {
            return playerVillage == null
                    ? "Tap " + keyName + " for Facility Admin"
                    : "Tap " + keyName + " for Admin  |  Hold " + keyName + " to Capture";
        }
        if (playerVillage != null) {
            return "Hold " + keyName + " to Capture";
        }
        return "Press " + keyName + " to Interact";
    }

    private static void clearPrompt() {
        ticksUntilPromptRefresh = 0;
        clearPromptIdentity();
    }

    /**
     * Unlike clearPrompt, leaves the countdown as it is.
     */
    private static void clearPromptIdentity() {
        promptFacilityId = null;
        promptRoot = null;
        promptCreativeMode = false;
        promptText = "";
    }

    /**
     * Does nothing without a session. Otherwise it resets the counter, so repeat events and the
     * tick timer share one interval.
     */
    private static void heartbeat() {
        if (!SESSION.isActive()) return;
        ticksSinceHeartbeat = 0;
        MiningFacilityNetwork.sendInteraction(SESSION.getFacilityId(), SESSION.getRoot(), MiningFacilityNetwork.InteractionAction.KEEPALIVE, SESSION.getSequence());
    }

    /**
     * Returns true while the latch holds, clearing the binding each tick. Once the key is up, or
     * the state needed to poll it is gone, the latch and held input are dropped.
     */
    private static boolean tickReleaseLatch(Minecraft minecraft) {
        if (!SESSION.isReleaseLatched()) {
            return false;
        }
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null
                || minecraft.field_71474_y == null || minecraft.field_71474_y.field_151445_Q == null || heldInput == null) {
            clearReleasedState();
            return false;
        }
        if (!isPhysicalInputDown(minecraft, heldInput)) {
            clearReleasedState();
            return false;
        }
        clearBinding(minecraft.field_71474_y.field_151445_Q);
        return true;
    }

    /**
     * Reads the window directly: mouse buttons through GLFW, keys through
     * InputMappings.func_216506_a.
     */
    private static boolean isPhysicalInputDown(Minecraft minecraft, InputMappings.Input input) {
        if (input == null) {
            return false;
        }
        long window = minecraft.func_228018_at_().func_198092_i();
        if (input.func_197938_b() == InputMappings.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, input.func_197937_c()) == GLFW.GLFW_PRESS;
        }
        return InputMappings.func_216506_a(window, input.func_197937_c());
    }

    /**
     * Keeps sequences within 1 to 1,000,000,000. The first value is 1, and after 1,000,000,000 the
     * count wraps back to 1, so begin's positive-sequence check holds.
     */
    private static int nextSequence() {
        nextSequence = nextSequence >= 1_000_000_000 ? 1 : nextSequence + 1;
        return nextSequence;
    }

    /**
     * Full local reset of the session, latch included, with no message sent.
     */
    private static void clearReleasedState() {
        SESSION.reset();
        heldInput = null;
        ticksSinceHeartbeat = 0;
    }

    /**
     * Resets the binding and loops func_151468_f until it returns false, so presses queued on the
     * binding are consumed here.
     */
    private static void clearBinding(KeyBinding binding) {
        binding.func_225593_a_(false);
        while (binding.func_151468_f()) {
        }
    }

    /**
     * Tracks one session, which counts as active exactly while facilityId is set.
     */
    static final class SessionGate {
        private UUID facilityId;
        private BlockPos root;
        private int sequence;
        private boolean releaseLatched;

        boolean begin(UUID facilityId, BlockPos root, int sequence) {
            // Refuses while latched or already active, so a key held after a cancel cannot open a
            // new session.
            if (releaseLatched || isActive() || facilityId == null || root == null || sequence <= 0) {
                return false;
            }
            this.facilityId = facilityId;
            this.root = root.func_185334_h();
            this.sequence = sequence;
            return true;
        }

        boolean acknowledgeInactive(UUID facilityId, int sequence) {
            if (!isActive() || sequence <= 0 || this.sequence != sequence
                    || (facilityId != null && !this.facilityId.equals(facilityId))) {
                return false;
            }
            terminate(true);
            return true;
        }

        /**
         * The latch is set only if a session was running; terminating an idle gate clears any
         * latch instead.
         */
        void terminate(boolean latchUntilRelease) {
            boolean wasActive = isActive();
            facilityId = null;
            root = null;
            sequence = 0;
            releaseLatched = latchUntilRelease && wasActive;
        }

        /**
         * Unlike terminate, always clears the latch.
         */
        void reset() {
            facilityId = null;
            root = null;
            sequence = 0;
            releaseLatched = false;
        }

        boolean isActive() {
            return facilityId != null;
        }

        boolean isReleaseLatched() {
            return releaseLatched;
        }

        UUID getFacilityId() {
            return facilityId;
        }

        BlockPos getRoot() {
            return root;
        }

        int getSequence() {
            return sequence;
        }
    }
}
