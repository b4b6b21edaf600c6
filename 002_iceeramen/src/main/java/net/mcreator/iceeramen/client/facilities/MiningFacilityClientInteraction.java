/*
 * Turns presses of the key bound to field_151445_Q into a client-side interaction session with a
 * mining facility, and keeps an on-screen prompt for whichever facility is currently resolved as
 * the target. Key and mouse events go through handleInventoryInput, which starts a session on
 * press, sends RELEASE on release and KEEPALIVE on repeat. tick re-checks the physical input, the
 * target's validity and the heartbeat timing. All state is static: SessionGate holds the facility
 * id, root and sequence, and its release latch keeps swallowing the binding after a session ends
 * until the physical input is let go. Every server message goes through
 * MiningFacilityNetwork.sendInteraction, tagged with a sequence number.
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
     * Both intervals count calls to tick and refreshPrompt, so while the key is held a keep-alive
     * goes out at least every fifth tick even without repeat events.
     */
    private static final int HEARTBEAT_INTERVAL_TICKS = 5;
    private static final int PROMPT_REFRESH_INTERVAL_TICKS = 5;
    /**
     * Single shared gate; beginSession, acknowledgeInactiveSession and matchesActiveSession expose
     * it to other classes in this package.
     */
    private static final SessionGate SESSION = new SessionGate();

    /**
     * The exact key or mouse button that started the session; tick polls this physical input
     * rather than the binding, because the binding is drained every tick.
     */
    private static InputMappings.Input heldInput;
    /**
     * Last sequence handed out; it starts at 0, so the first call to nextSequence yields 1.
     */
    private static int nextSequence;
    private static int ticksSinceHeartbeat;
    private static int ticksUntilPromptRefresh;
    private static UUID promptFacilityId;
    private static BlockPos promptRoot;
    private static String promptText = "";
    private static boolean promptCreativeMode;
    /**
     * Set by sendCreativeRemovalClaim and cleared by invalidateFacility for the same facility.
     */
    private static UUID lastCreativeRemovalFacilityId;
    private static long lastCreativeRemovalTick = Long.MIN_VALUE;

    private MiningFacilityClientInteraction() {
    }

    /**
     * Both entry points wrap the raw code as an InputMappings.Input of their own type and share
     * one handler.
     */
    public static boolean handleInventoryKeyEvent(Minecraft minecraft, int key, int action) {
        return handleInventoryInput(minecraft, InputMappings.Type.KEYSYM.func_197944_a(key), action);
    }

    public static boolean handleInventoryMouseEvent(Minecraft minecraft, int button, int action) {
        return handleInventoryInput(minecraft, InputMappings.Type.MOUSE.func_197944_a(button), action);
    }

    /**
     * Returns true when the event belongs to a facility session (started, refused, latched or
     * active) and has been consumed, and false to leave it alone.
     */
    private static boolean handleInventoryInput(Minecraft minecraft, InputMappings.Input input, int action) {
        // Any missing client object drops all session and prompt state locally, without a message
        // to the server.
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null
                || minecraft.field_71474_y == null || minecraft.field_71474_y.field_151445_Q == null) {
            cancel(false);
            return false;
        }
        KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
        // The input counts if isActiveAndMatches accepts it or it simply equals the bound key, so
        // a context check alone cannot let it slip past.
        boolean matches = inventory.isActiveAndMatches(input) || input.equals(inventory.getKey());
        if (!matches) {
            return false;
        }
        // A press while field_71462_r is set, or while field_228046_af_ reports down, passes
        // through untouched.
        if (action == GLFW.GLFW_PRESS) {
            if (minecraft.field_71462_r != null
                    || minecraft.field_71474_y.field_228046_af_ != null
                    && minecraft.field_71474_y.field_228046_af_.func_151470_d()) {
                return false;
            }
            // Any previous session or latch is dropped first, sending CANCEL if one was active, so
            // leftover state cannot make begin fail.
            retireForFreshStart();
            MiningFacilityTileEntity target = MiningFacilityService.resolveInteractionTarget(
                    minecraft.field_71441_e, minecraft.field_71439_g);
            if (target == null || target.getFacilityId() == null) {
                return false;
            }
            int sequence = nextSequence();
            // begin can still fail on a null root; the press is then swallowed but no session
            // starts.
            if (!beginSession(target.getFacilityId(), target.func_174877_v().func_185334_h(), sequence)) {
                clearBinding(inventory);
                return true;
            }
            heldInput = input;
            ticksSinceHeartbeat = 0;
            // Draining the binding keeps the key's normal action from also firing.
            clearBinding(inventory);
            MiningFacilityNetwork.sendInteraction(SESSION.getFacilityId(), SESSION.getRoot(),
                    MiningFacilityNetwork.InteractionAction.START, SESSION.getSequence());
            return true;
        }
        // Presses were handled above, so only repeats and releases reach this point. After a
        // terminated session they are eaten, and the release ends the latch.
        if (SESSION.isReleaseLatched()) {
            clearBinding(inventory);
            if (action == GLFW.GLFW_RELEASE) {
                clearReleasedState();
            }
            return true;
        }
        if (!SESSION.isActive()) {
            return false;
        }
        clearBinding(inventory);
        if (action == GLFW.GLFW_RELEASE) {
            MiningFacilityNetwork.sendInteraction(SESSION.getFacilityId(), SESSION.getRoot(),
                    MiningFacilityNetwork.InteractionAction.RELEASE, SESSION.getSequence());
            clearReleasedState();
        } else if (action == 2) {
            heartbeat();
        }
        return true;
    }

    /**
     * Returns true while a session or the release latch is holding the binding.
     */
    public static boolean tick(Minecraft minecraft) {
        // Without a session, only the prompt and the release latch are maintained.
        if (!SESSION.isActive()) {
            refreshPrompt(minecraft);
            return tickReleaseLatch(minecraft);
        }
        // The prompt is hidden for the whole session.
        clearPrompt();
        // Unlike in handleInventoryInput, a set field_71462_r here cancels with notifyServer true,
        // which sends CANCEL and latches until release.
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null
                || minecraft.field_71462_r != null
                || minecraft.field_71474_y == null || minecraft.field_71474_y.field_151445_Q == null) {
            cancel(true);
            return false;
        }
        KeyBinding inventory = minecraft.field_71474_y.field_151445_Q;
        // Release is detected by polling the physical input, so a release event that never reached
        // handleInventoryInput still ends the session.
        if (!isPhysicalInputDown(minecraft, heldInput)) {
            MiningFacilityNetwork.sendInteraction(SESSION.getFacilityId(), SESSION.getRoot(),
                    MiningFacilityNetwork.InteractionAction.RELEASE, SESSION.getSequence());
            clearReleasedState();
            return false;
        }
        if (!MiningFacilityService.isClientInteractionTargetValid(minecraft.field_71441_e, minecraft.field_71439_g,
                SESSION.getFacilityId(), SESSION.getRoot())) {
            cancel(true);
            return false;
        }
        clearBinding(inventory);
        // Example: the counter reaches 5 on the fifth tick after a reset, and heartbeat sends
        // KEEPALIVE and sets it back to 0.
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
     * The sequence comes from the same counter as sessions, so a claim never reuses a live
     * session's number before the counter wraps.
     */
    public static void sendCreativeRemovalClaim(UUID facilityId, BlockPos root) {
        if (facilityId == null || root == null) {
            return;
        }
        lastCreativeRemovalFacilityId = facilityId;
        MiningFacilityNetwork.sendInteraction(facilityId, root,
                MiningFacilityNetwork.InteractionAction.CREATIVE_REMOVE, nextSequence());
        clearPrompt();
    }

    /**
     * Drops all client state tied to the facility: an active session (without a server message),
     * the prompt, the removal record and the structure-removal state.
     */
    public static void invalidateFacility(UUID facilityId) {
        if (facilityId == null) {
            return;
        }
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
     * An active session's facility takes precedence over the prompted one.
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
     * Ends a matching active session in the latched state. It returns false for a stale sequence
     * or a different facility; a null facilityId matches any facility.
     */
    static boolean acknowledgeInactiveSession(UUID facilityId, int sequence) {
        if (!SESSION.acknowledgeInactive(facilityId, sequence)) {
            return false;
        }
        ticksSinceHeartbeat = 0;
        return true;
    }

    static boolean matchesActiveSession(UUID facilityId, int sequence) {
        return SESSION.matches(facilityId, sequence);
    }

    /**
     * With notifyServer true and an active session, it sends CANCEL and latches until the input is
     * released. With false, it clears the session, latch and prompt silently. True with no session
     * does nothing.
     */
    public static void cancel(boolean notifyServer) {
        if (notifyServer && SESSION.isActive()) {
            MiningFacilityNetwork.sendInteraction(SESSION.getFacilityId(), SESSION.getRoot(),
                    MiningFacilityNetwork.InteractionAction.CANCEL, SESSION.getSequence());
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
     * Re-resolving the target is throttled: a cached prompt is kept for up to
     * PROMPT_REFRESH_INTERVAL_TICKS calls while its facility stays valid and the creative flag is
     * unchanged.
     */
    private static void refreshPrompt(Minecraft minecraft) {
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null
                || minecraft.field_71462_r != null
                || minecraft.field_71474_y == null || minecraft.field_71474_y.field_151445_Q == null
                || SESSION.isReleaseLatched()
                || minecraft.field_71474_y.field_228046_af_ != null
                && minecraft.field_71474_y.field_228046_af_.func_151470_d()) {
            clearPrompt();
            return;
        }
        // The same two checks gate the admin text in promptFor, so a change in this flag forces
        // the prompt to be rebuilt.
        boolean creativeMode = minecraft.field_71439_g.func_184812_l_()
                && !minecraft.field_71439_g.func_175149_v();
        if (ticksUntilPromptRefresh > 0) {
            ticksUntilPromptRefresh--;
            // After a miss the countdown is left at 5, so the next five calls return early and the
            // sixth resolves again.
            if (promptFacilityId == null || promptRoot == null) {
                return;
            }
            // A still-valid cached prompt is kept. An invalid one, or one built under a different
            // creative flag, falls through to an immediate re-resolve.
            if (promptFacilityId != null && promptRoot != null && promptCreativeMode == creativeMode
                    && MiningFacilityService.isClientInteractionTargetValid(minecraft.field_71441_e,
                    minecraft.field_71439_g, promptFacilityId, promptRoot)) {
                return;
            }
        }
        ticksUntilPromptRefresh = PROMPT_REFRESH_INTERVAL_TICKS;
        MiningFacilityTileEntity target = MiningFacilityService.resolveInteractionTarget(
                minecraft.field_71441_e, minecraft.field_71439_g);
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
     * The player counts as owner if the personal owner equals func_110124_au, or if the missions'
     * player_village equals the owner's village. Owners get manage/collect. A creative facility
     * admin, known from the snapshot, gets admin text, with capture added when the player has a
     * village. Other players with a village get capture; everyone else gets interact.
     */
    private static String promptFor(Minecraft minecraft, MiningFacilityTileEntity target) {
        // Locale.ROOT keeps the upper-cased key name independent of the system locale.
        String keyName = minecraft.field_71474_y.field_151445_Q.getKey().func_237520_d_().getString()
                .toUpperCase(Locale.ROOT);
        String ownerId = target.getOwnerId();
        UUID personalOwner = MiningFacilityOwnership.personalPlayerId(ownerId);
        boolean owner = personalOwner != null && personalOwner.equals(minecraft.field_71439_g.func_110124_au());
        CompoundNBT missions = IceeMenuClientState.getMissions();
        VillageMissionTypes.VillageId playerVillage = VillageMissionTypes.VillageId.parse(
                missions.func_74779_i("player_village"));
        VillageMissionTypes.VillageId ownerVillage = MiningFacilityOwnership.village(ownerId);
        // A null player village never grants ownership, even if the owner village is null too.
        owner |= playerVillage != null && playerVillage == ownerVillage;
        if (owner) {
            return "Tap " + keyName + " to Manage  |  Hold " + keyName + " to Collect";
        }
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

    /**
     * Zeroing the countdown makes the next refreshPrompt resolve at once; clearPromptIdentity
     * alone keeps the throttle running.
     */
    private static void clearPrompt() {
        ticksUntilPromptRefresh = 0;
        clearPromptIdentity();
    }

    private static void clearPromptIdentity() {
        promptFacilityId = null;
        promptRoot = null;
        promptCreativeMode = false;
        promptText = "";
    }

    private static void heartbeat() {
        if (!SESSION.isActive()) {
            return;
        }
        ticksSinceHeartbeat = 0;
        MiningFacilityNetwork.sendInteraction(SESSION.getFacilityId(), SESSION.getRoot(),
                MiningFacilityNetwork.InteractionAction.KEEPALIVE, SESSION.getSequence());
    }

    /**
     * Unlike cancel(true), this leaves no latch, so a new session can begin right after.
     */
    private static void retireForFreshStart() {
        if (SESSION.isActive()) {
            MiningFacilityNetwork.sendInteraction(SESSION.getFacilityId(), SESSION.getRoot(),
                    MiningFacilityNetwork.InteractionAction.CANCEL, SESSION.getSequence());
        }
        SESSION.resetForFreshStart();
        heldInput = null;
        ticksSinceHeartbeat = 0;
    }

    /**
     * Returns true while latched and the input is still physically down, draining the binding each
     * tick. The latch ends once the input is up or a client object or heldInput is missing.
     */
    private static boolean tickReleaseLatch(Minecraft minecraft) {
        if (!SESSION.isReleaseLatched()) {
            return false;
        }
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null
                || minecraft.field_71474_y == null || minecraft.field_71474_y.field_151445_Q == null
                || heldInput == null) {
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
     * Mouse buttons are read straight from GLFW; keys go through func_216506_a with the same
     * window handle.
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

    private static int nextSequence() {
        // Wraps from 1000000000 back to 1 rather than 0, keeping sequences positive as begin and
        // acknowledgeInactive require.
        nextSequence = nextSequence >= 1000000000 ? 1 : nextSequence + 1;
        return nextSequence;
    }

    /**
     * A full reset: no latch remains afterwards.
     */
    private static void clearReleasedState() {
        SESSION.reset();
        heldInput = null;
        ticksSinceHeartbeat = 0;
    }

    /**
     * Releases the binding, then calls func_151468_f until it returns false, draining everything
     * it still reports.
     */
    private static void clearBinding(KeyBinding binding) {
        binding.func_225593_a_(false);
        while (binding.func_151468_f()) {
        }
    }

    /**
     * Active exactly when facilityId is non-null; the latch is set only by terminate, and only
     * when a session was live.
     */
    static final class SessionGate {
        private UUID facilityId;
        private BlockPos root;
        private int sequence;
        private boolean releaseLatched;

        boolean begin(UUID facilityId, BlockPos root, int sequence) {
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
                    || facilityId != null && !this.facilityId.equals(facilityId)) {
                return false;
            }
            terminate(true);
            return true;
        }

        boolean matches(UUID facilityId, int sequence) {
            return isActive() && facilityId != null && sequence > 0
                    && this.sequence == sequence && this.facilityId.equals(facilityId);
        }

        /**
         * Returns whether anything was pending; retireForFreshStart ignores the result.
         */
        boolean resetForFreshStart() {
            boolean stale = isActive() || releaseLatched;
            reset();
            return stale;
        }

        void terminate(boolean latchUntilRelease) {
            boolean wasActive = isActive();
            facilityId = null;
            root = null;
            sequence = 0;
            // Latching only a live session means terminating an idle gate never blocks input.
            releaseLatched = latchUntilRelease && wasActive;
        }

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
