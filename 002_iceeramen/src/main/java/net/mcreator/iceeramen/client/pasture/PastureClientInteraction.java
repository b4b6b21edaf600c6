/*
 * Runs the client side of a hold-or-tap interaction with a pasture block. A press of the binding
 * read from field_151445_Q on a resolved pasture tile entity opens a session in SessionGate and
 * sends START with a fresh sequence. While the session lasts, tick polls the physical input and
 * sends KEEPALIVE every ten ticks, RELEASE when the input goes up, and CANCEL when the target
 * stops being valid. A session ended from the client's side or by the server latches the binding,
 * so the still-held key stays suppressed until it is physically let go. While no session is
 * active, tick refreshes a cached prompt string at most every five ticks. All state is static and
 * shared by every method here.
 */
package net.mcreator.iceeramen.client.pasture;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.client.structures.CreativeStructureRemovalClientInteraction;
import net.mcreator.iceeramen.systems.pasture.PastureNetwork;
import net.mcreator.iceeramen.systems.pasture.PastureOwnership;
import net.mcreator.iceeramen.systems.pasture.PastureService;
import net.mcreator.iceeramen.systems.pasture.PastureTileEntity;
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

/**
 * Client edge of the pasture hold/tap interaction.
 */
@OnlyIn(Dist.CLIENT)
public final class PastureClientInteraction {
	/**
	 * Each live-session tick pre-increments ticksSinceHeartbeat, so a KEEPALIVE goes out on every
	 * tenth tick: counts 1 to 9 send nothing, and 10 sends and resets to 0.
	 */
	private static final int HEARTBEAT_INTERVAL_TICKS = 10;
	private static final int PROMPT_REFRESH_INTERVAL_TICKS = 5;
	/**
	 * Only holder of the session identity, its sequence and the release latch; every static method
	 * reads or changes this one instance.
	 */
	private static final SessionGate SESSION = new SessionGate();

	/**
	 * The raw key or mouse button that opened the session; tick polls it through GLFW directly,
	 * because the binding itself is cleared again and again.
	 */
	private static InputMappings.Input heldInput;
	/**
	 * Last sequence handed out; shared by hold sessions and creative removal claims.
	 */
	private static int nextSequence;
	private static int ticksSinceHeartbeat;
	private static int ticksUntilPromptRefresh;
	private static UUID promptPastureId;
	private static BlockPos promptRoot;
	private static String promptText = "";
	private static boolean promptCreativeMode;

	private PastureClientInteraction() {
	}

	public static boolean handleInventoryKeyEvent(Minecraft client, int keyCode, int action) {
		return handleInventoryInput(client, InputMappings.Type.KEYSYM.func_197944_a(keyCode), action);
	}

	public static boolean handleInventoryMouseEvent(Minecraft client, int buttonCode, int action) {
		return handleInventoryInput(client, InputMappings.Type.MOUSE.func_197944_a(buttonCode), action);
	}

	/**
	 * Returns true when the event was consumed; unrelated inputs return false and leave the
	 * session alone.
	 */
	private static boolean handleInventoryInput(Minecraft client, InputMappings.Input input, int action) {
		// Without the needed client state, local session and latch are dropped silently and no
		// message is sent.
		if (client == null || client.field_71439_g == null || client.field_71441_e == null
				|| client.field_71474_y == null || client.field_71474_y.field_151445_Q == null) {
			cancel(false);
			return false;
		}

		KeyBinding binding = client.field_71474_y.field_151445_Q;
		// The raw key equality still matches the configured key when isActiveAndMatches rejects
		// it.
		boolean configuredBinding = binding.isActiveAndMatches(input) || input.equals(binding.getKey());
		if (!configuredBinding) {
			return false;
		}
		// Action values follow GLFW: 1 press, 0 release, 2 repeat.
		if (action == 1) {
			if (client.field_71462_r != null) {
				return false;
			}
			if (client.field_71474_y.field_228046_af_ != null
					&& client.field_71474_y.field_228046_af_.func_151470_d()) {
				return false;
			}
			// Cancels any prior session to the server and clears the latch first, so begin below
			// can only fail on a null id or root.
			retireForFreshStart();
			PastureTileEntity tileEntity =
					PastureService.resolveInteractionTarget(client.field_71441_e, client.field_71439_g);
			if (tileEntity == null || tileEntity.getPastureId() == null) {
				return false;
			}
			// The sequence is consumed even if begin refuses it.
			int sequence = nextSequence();
			// On refusal the press is still swallowed and the binding cleared, so the binding's
			// own action does not fire.
			if (!beginSession(tileEntity.getPastureId(), tileEntity.func_174877_v().func_185334_h(), sequence)) {
				clearBinding(binding);
				return true;
			}
			heldInput = input;
			ticksSinceHeartbeat = 0;
			clearBinding(binding);
			PastureNetwork.sendInteraction(
					SESSION.getPastureId(), SESSION.getRoot(),
					PastureNetwork.InteractionAction.START, SESSION.getSequence());
			return true;
		}

		// After a server or client-side end, every event of this binding is swallowed; only the
		// release event lifts the latch.
		if (SESSION.isReleaseLatched()) {
			clearBinding(binding);
			if (action == 0) {
				clearReleasedState();
			}
			return true;
		}
		if (!SESSION.isActive()) {
			return false;
		}
		clearBinding(binding);
		if (action == 0) {
			PastureNetwork.sendInteraction(
					SESSION.getPastureId(), SESSION.getRoot(),
					PastureNetwork.InteractionAction.RELEASE, SESSION.getSequence());
			clearReleasedState();
		} else if (action == 2) {
			heartbeat();
		}
		return true;
	}

	/**
	 * Returns true when this tick kept the binding suppressed, either for a live session or for a
	 * latch.
	 */
	public static boolean tick(Minecraft client) {
		if (!SESSION.isActive()) {
			refreshPrompt(client);
			return tickReleaseLatch(client);
		}
		// No prompt is shown while a session is active.
		clearPrompt();
		if (client == null || client.field_71439_g == null || client.field_71441_e == null
				|| client.field_71462_r != null || client.field_71474_y == null
				|| client.field_71474_y.field_151445_Q == null) {
			cancel(true);
			return false;
		}

		KeyBinding binding = client.field_71474_y.field_151445_Q;
		if (!isPhysicalInputDown(client, heldInput)) {
			PastureNetwork.sendInteraction(
					SESSION.getPastureId(), SESSION.getRoot(),
					PastureNetwork.InteractionAction.RELEASE, SESSION.getSequence());
			clearReleasedState();
			return false;
		}
		// A target that turns invalid sends CANCEL and latches, so the held key cannot start a new
		// session until released.
		if (!PastureService.isClientInteractionTargetValid(
				client.field_71441_e, client.field_71439_g, SESSION.getPastureId(), SESSION.getRoot())) {
			cancel(true);
			return false;
		}
		clearBinding(binding);
		if (++ticksSinceHeartbeat >= HEARTBEAT_INTERVAL_TICKS) {
			heartbeat();
		}
		return true;
	}

	public static boolean isActive() {
		return SESSION.isActive();
	}

	public static String getPromptText() {
		return promptText;
	}

	public static boolean isReleaseLatched() {
		return SESSION.isReleaseLatched();
	}

	/**
	 * Independent of SESSION: sends a one-off CREATIVE_REMOVE with its own new sequence and does
	 * nothing on a null id or root.
	 */
	public static void sendCreativeRemovalClaim(UUID pastureId, BlockPos root) {
		if (pastureId == null || root == null) {
			return;
		}
		PastureNetwork.sendInteraction(
				pastureId, root, PastureNetwork.InteractionAction.CREATIVE_REMOVE, nextSequence());
		clearPrompt();
	}

	/**
	 * Drops a matching session and prompt locally without sending anything, then forwards the id
	 * to the structure removal interaction.
	 */
	public static void invalidatePasture(UUID pastureId) {
		if (pastureId == null) {
			return;
		}
		if (SESSION.isActive() && pastureId.equals(SESSION.getPastureId())) {
			clearReleasedState();
		}
		if (pastureId.equals(promptPastureId)) {
			clearPrompt();
		}
		CreativeStructureRemovalClientInteraction.invalidateStructure(pastureId);
	}

	static boolean beginSession(UUID pastureId, BlockPos root, int sequence) {
		return SESSION.begin(pastureId, root, sequence);
	}

	/**
	 * Called when the session is reported inactive: only an exact sequence match ends it, and a
	 * null id skips the id check. A match latches the binding.
	 */
	static boolean acknowledgeInactiveSession(UUID pastureId, int sequence) {
		if (!SESSION.acknowledgeInactive(pastureId, sequence)) {
			return false;
		}
		ticksSinceHeartbeat = 0;
		return true;
	}

	static boolean matchesActiveSession(UUID pastureId, int sequence) {
		return SESSION.matches(pastureId, sequence);
	}

	/**
	 * cancel(true) sends CANCEL and latches an active session but does nothing when idle;
	 * cancel(false) never sends, and clears the session, latch and prompt.
	 */
	public static void cancel(boolean notifyServer) {
		if (SESSION.isActive() && notifyServer) {
			PastureNetwork.sendInteraction(
					SESSION.getPastureId(), SESSION.getRoot(),
					PastureNetwork.InteractionAction.CANCEL, SESSION.getSequence());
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
	 * Any missing client state, an active latch or a true func_151470_d on the field_228046_af_
	 * binding clears the prompt outright.
	 */
	private static void refreshPrompt(Minecraft client) {
		if (client == null || client.field_71439_g == null || client.field_71441_e == null
				|| client.field_71462_r != null || client.field_71474_y == null
				|| client.field_71474_y.field_151445_Q == null || SESSION.isReleaseLatched()
				|| client.field_71474_y.field_228046_af_ != null
				&& client.field_71474_y.field_228046_af_.func_151470_d()) {
			clearPrompt();
			return;
		}
		boolean creativeMode = client.field_71439_g.func_184812_l_()
				&& !client.field_71439_g.func_175149_v();
		// During the countdown the cached prompt is kept while the creativeMode flag is unchanged
		// and the target stays valid; otherwise it falls through to an immediate resolve. An empty
		// identity just waits the countdown out.
		if (ticksUntilPromptRefresh > 0) {
			ticksUntilPromptRefresh--;
			if (promptPastureId == null || promptRoot == null) {
				return;
			}
			if (promptCreativeMode == creativeMode && PastureService.isClientInteractionTargetValid(
					client.field_71441_e, client.field_71439_g, promptPastureId, promptRoot)) {
				return;
			}
		}
		ticksUntilPromptRefresh = PROMPT_REFRESH_INTERVAL_TICKS;
		PastureTileEntity tileEntity =
				PastureService.resolveInteractionTarget(client.field_71441_e, client.field_71439_g);
		if (tileEntity == null || tileEntity.getPastureId() == null) {
			// Only the identity is cleared, so the countdown stays at five and a miss is retried
			// after the full interval.
			clearPromptIdentity();
			return;
		}
		promptPastureId = tileEntity.getPastureId();
		promptRoot = tileEntity.func_174877_v().func_185334_h();
		promptCreativeMode = creativeMode;
		promptText = promptFor(client, tileEntity);
	}

	/**
	 * Picks the first match in this order: Manage/Collect, Admin, Capture, then Interact. Example:
	 * a player with a parsed village who neither owns the pasture nor is admin gets "Hold K to
	 * Capture", where K is the upper-cased key name.
	 */
	private static String promptFor(Minecraft client, PastureTileEntity tileEntity) {
		String keyName = client.field_71474_y.field_151445_Q.getKey().func_237520_d_()
				.getString().toUpperCase(Locale.ROOT);
		String ownerId = tileEntity.getOwnerId();
		UUID personalOwner = PastureOwnership.personalPlayerId(ownerId);
		// A personal owner id equal to func_110124_au grants manage rights.
		boolean manage = personalOwner != null && personalOwner.equals(client.field_71439_g.func_110124_au());
		CompoundNBT missions = IceeMenuClientState.getMissions();
		VillageMissionTypes.VillageId playerVillage =
				VillageMissionTypes.VillageId.parse(missions.func_74779_i("player_village"));
		VillageMissionTypes.VillageId ownerVillage = PastureOwnership.village(ownerId);
		// The village check counts only when player_village from the mission NBT parses to a
		// non-null id equal to the owner's village.
		manage |= playerVillage != null && playerVillage == ownerVillage;
		if (manage) {
			return "Tap " + keyName + " to Manage  |  Hold " + keyName + " to Collect";
		}
		PastureGuiSnapshot snapshot =
				PastureClientState.getSnapshot(tileEntity.getPastureId());
		// The admin line needs a cached snapshot flagged as admin and the same creativeMode test
		// used in refreshPrompt.
		if (snapshot != null && snapshot.isPastureAdmin()
				&& client.field_71439_g.func_184812_l_()
				&& !client.field_71439_g.func_175149_v()) {
			return playerVillage == null
					? "Tap " + keyName + " for Pasture Admin"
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

	private static void clearPromptIdentity() {
		promptPastureId = null;
		promptRoot = null;
		promptCreativeMode = false;
		promptText = "";
	}

	private static void heartbeat() {
		if (!SESSION.isActive()) {
			return;
		}
		ticksSinceHeartbeat = 0;
		PastureNetwork.sendInteraction(
				SESSION.getPastureId(), SESSION.getRoot(),
				PastureNetwork.InteractionAction.KEEPALIVE, SESSION.getSequence());
	}

	/**
	 * Used only before a new press; the latch is cleared here, unlike in cancel(true), so a fresh
	 * press is never blocked.
	 */
	private static void retireForFreshStart() {
		if (SESSION.isActive()) {
			PastureNetwork.sendInteraction(
					SESSION.getPastureId(), SESSION.getRoot(),
					PastureNetwork.InteractionAction.CANCEL, SESSION.getSequence());
		}
		SESSION.resetForFreshStart();
		heldInput = null;
		ticksSinceHeartbeat = 0;
	}

	/**
	 * While latched, each tick keeps the binding cleared until the physical input is up or client
	 * state is missing, and then resets fully.
	 */
	private static boolean tickReleaseLatch(Minecraft client) {
		if (!SESSION.isReleaseLatched()) {
			return false;
		}
		if (client == null || client.field_71439_g == null || client.field_71441_e == null
				|| client.field_71474_y == null || client.field_71474_y.field_151445_Q == null
				|| heldInput == null) {
			clearReleasedState();
			return false;
		}
		if (!isPhysicalInputDown(client, heldInput)) {
			clearReleasedState();
			return false;
		}
		clearBinding(client.field_71474_y.field_151445_Q);
		return true;
	}

	/**
	 * Mouse buttons are read with glfwGetMouseButton and keys through InputMappings.func_216506_a,
	 * both against the current window handle.
	 */
	private static boolean isPhysicalInputDown(Minecraft client, InputMappings.Input input) {
		if (input == null) {
			return false;
		}
		long window = client.func_228018_at_().func_198092_i();
		if (input.func_197938_b() == InputMappings.Type.MOUSE) {
			return GLFW.glfwGetMouseButton(window, input.func_197937_c()) == GLFW.GLFW_PRESS;
		}
		return InputMappings.func_216506_a(window, input.func_197937_c());
	}

	private static int nextSequence() {
		// Cycles through 1 to 1,000,000,000 and wraps from 1,000,000,000 back to 1, so it never
		// yields 0 and begin's sequence > 0 guard always passes.
		nextSequence = nextSequence >= 1_000_000_000 ? 1 : nextSequence + 1;
		return nextSequence;
	}

	/**
	 * Full reset: unlike terminate(true), this also lifts the latch.
	 */
	private static void clearReleasedState() {
		SESSION.reset();
		heldInput = null;
		ticksSinceHeartbeat = 0;
	}

	private static void clearBinding(KeyBinding binding) {
		binding.func_225593_a_(false);
		// Drain queued presses so the binding's own action does not fire.
		while (binding.func_151468_f()) {
		}
	}

	/**
	 * Session is active exactly when pastureId is non-null. The latch can only be set by
	 * terminate(true) on an active session, and begin refuses while active or latched.
	 */
	static final class SessionGate {
		private UUID pastureId;
		private BlockPos root;
		private int sequence;
		private boolean releaseLatched;

		boolean begin(UUID pastureId, BlockPos root, int sequence) {
			if (releaseLatched || isActive()
					|| pastureId == null || root == null || sequence <= 0) {
				return false;
			}
			this.pastureId = pastureId;
			this.root = root.func_185334_h();
			this.sequence = sequence;
			return true;
		}

		boolean acknowledgeInactive(UUID pastureId, int sequence) {
			if (!isActive() || sequence <= 0 || this.sequence != sequence
					|| pastureId != null && !this.pastureId.equals(pastureId)) {
				return false;
			}
			terminate(true);
			return true;
		}

		boolean matches(UUID pastureId, int sequence) {
			return isActive() && pastureId != null && sequence > 0
					&& this.sequence == sequence && this.pastureId.equals(pastureId);
		}

		/**
		 * Reports whether an active session or a latch was wiped; the one caller here ignores the
		 * result.
		 */
		boolean resetForFreshStart() {
			boolean suppressed = isActive() || releaseLatched;
			reset();
			return suppressed;
		}

		void terminate(boolean latchUntilRelease) {
			boolean wasActive = isActive();
			pastureId = null;
			root = null;
			sequence = 0;
			// Latching needs a previously active session, so terminating an idle gate never leaves
			// a latch behind.
			releaseLatched = latchUntilRelease && wasActive;
		}

		void reset() {
			pastureId = null;
			root = null;
			sequence = 0;
			releaseLatched = false;
		}

		boolean isActive() {
			return pastureId != null;
		}

		boolean isReleaseLatched() {
			return releaseLatched;
		}

		UUID getPastureId() {
			return pastureId;
		}

		BlockPos getRoot() {
			return root;
		}

		int getSequence() {
			return sequence;
		}
	}
}
