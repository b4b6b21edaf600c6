/*
 * Tracks, on the client, Shackling Stakes visual sessions synced from the server and the escape
 * prompts aimed at the local player, and turns W/A/S/D presses into input packets sent back to the
 * server. Server packets enter through acceptVisual and acceptEscape, and escape packets whose
 * session id GenjutsuReleaseRules recognises go to a separate genjutsu prompt slot. Each client
 * tick ages every stored entry and drops those that run out, stop being synced or lose their
 * target entity. Readers get immutable snapshots, never the mutable state. All state lives in one
 * singleton that must be registered on the Forge event bus, and it is wiped when the world or
 * player instance changes, on logout and on respawn.
 */
package net.mcreator.iceeramen.client.jutsu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.jutsu.GenjutsuReleaseRules;
import net.mcreator.iceeramen.systems.jutsu.ShacklingStakesNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Client-side state for Shackling Stakes: synced visual sessions and the
 * local player's escape prompts.
 */
@OnlyIn(Dist.CLIENT)
public final class ShacklingStakesClientState {

	/**
	 * The static API delegates to this one instance, and the event handlers are its instance
	 * methods, so ticks and keys are only handled after register has run.
	 */
	private static final ShacklingStakesClientState INSTANCE = new ShacklingStakesClientState();

	/**
	 * Any packet resets the counter to 0, so an entry that gets no packet for 61 ticks in a row is
	 * dropped.
	 */
	private static final int SYNC_WATCHDOG_TICKS = 60;
	/**
	 * A visual session is dropped once its target cannot be found for more than 40 consecutive
	 * ticks.
	 */
	private static final int MISSING_ENTITY_GRACE_TICKS = 40;

	/**
	 * Keyed by session id; insertion order is kept, so snapshots come out in the order ids were
	 * first stored, and replacing a value under an existing key keeps its position.
	 */
	private final Map<Integer, VisualState> visuals = new LinkedHashMap<Integer, VisualState>();

	/**
	 * Null when no stake prompt is open; when both prompts exist, key input answers this one
	 * first.
	 */
	private EscapeState localEscape;

	/**
	 * Together with activePlayer, this records which world and player the stored state belongs to,
	 * so a change can be detected and the old state discarded.
	 */
	private ClientWorld activeWorld;

	private ClientPlayerEntity activePlayer;

	/**
	 * Guards against registering twice, which would run every handler twice per event.
	 */
	private boolean registered;

	private ShacklingStakesClientState() {

	}

	public static void register() {
		if (!INSTANCE.registered) {
			MinecraftForge.EVENT_BUS.register(INSTANCE);
			INSTANCE.registered = true;
		}
	}

	public static void acceptVisual(ShacklingStakesNetwork.ShacklingStakesVisualS2CPacket packet) {
		if (packet == null) {
			return;
		}

		INSTANCE.acceptVisualInternal(packet);
	}

	public static void acceptEscape(ShacklingStakesNetwork.ShacklingStakesEscapeS2CPacket packet) {
		if (packet == null) {
			return;
		}

		INSTANCE.acceptEscapeInternal(packet);
	}

	/**
	 * Each call builds fresh snapshot copies, so callers cannot change the stored state; with no
	 * sessions a shared empty list is returned.
	 */
	public static Collection<VisualSession> getVisualSessions() {
		if (INSTANCE.visuals.isEmpty()) {
			return Collections.emptyList();
		}

		Collection<VisualSession> snapshots = new ArrayList<VisualSession>(INSTANCE.visuals.size());
		for (VisualState state : INSTANCE.visuals.values()) {
			snapshots.add(state.snapshot());
		}
		return Collections.unmodifiableCollection(snapshots);
	}

	public static VisualSession getVisualSession(int sessionId) {
		VisualState state = INSTANCE.visuals.get(sessionId);
		return state == null ? null : state.snapshot();
	}

	/**
	 * Links the local stake prompt to its visual by session id; returns null if either is missing.
	 */
	public static VisualSession getLocalVisualSession() {
		EscapeState escape = INSTANCE.localEscape;
		return escape == null ? null : getVisualSession(escape.sessionId);
	}

	public static EscapeSession getLocalEscape() {
		EscapeState state = INSTANCE.localEscape;
		return state == null ? null : state.snapshot();
	}

	/**
	 * Reports only the stake prompt; the genjutsu prompt has its own check below.
	 */
	public static boolean isLocalVictimActive() {
		return INSTANCE.localEscape != null;
	}

	/**
	 * Escape prompt for a genjutsu session targeting the local player. It
	 * shares the key input path with Stakes but is tracked separately.
	 */
	private EscapeState localGenjutsuEscape;

	public static EscapeSession getLocalGenjutsuEscape() {
		EscapeState state = INSTANCE.localGenjutsuEscape;
		return state == null ? null : state.snapshot();
	}

	public static boolean isLocalGenjutsuEscapeActive() {
		return INSTANCE.localGenjutsuEscape != null;
	}

	public static void clearAll() {
		INSTANCE.clearAllInternal();
	}

	@SubscribeEvent
	public void onClientTick(TickEvent.ClientTickEvent event) {
		// Running only in the END phase makes the countdown advance once per tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
			clearAllInternal();
			return;
		}

		// The first tick after a clear adopts the current context; a different world or player
		// instance discards everything stored for the old one.
		if (activeWorld == null || activePlayer == null) {
			activeWorld = minecraft.field_71441_e;
			activePlayer = minecraft.field_71439_g;
		} else if (activeWorld != minecraft.field_71441_e || activePlayer != minecraft.field_71439_g) {
			clearAllInternal();
			activeWorld = minecraft.field_71441_e;
			activePlayer = minecraft.field_71439_g;
		}

		// If the local player fails either check, all sessions and prompts are cleared.
		if (!minecraft.field_71439_g.func_70089_S() || minecraft.field_71439_g.field_70128_L) {
			clearAllInternal();
			return;
		}

		Iterator<VisualState> iterator = visuals.values().iterator();
		while (iterator.hasNext()) {
			VisualState state = iterator.next();
			// Example: a session synced with remainingTicks 100 would count down to 0 in 100
			// ticks, but without further packets the watchdog removes it after 61 ticks.
			state.ticksSinceSync++;
			if (state.remainingTicks > 0) {
				state.remainingTicks--;
			}

			Entity target = minecraft.field_71441_e.func_73045_a(state.targetId);
			// A found target resets the count, so only consecutive ticks of absence add up.
			state.missingEntityTicks = target == null ? state.missingEntityTicks + 1 : 0;

			if (state.remainingTicks <= 0
					|| state.ticksSinceSync > SYNC_WATCHDOG_TICKS
					|| state.missingEntityTicks > MISSING_ENTITY_GRACE_TICKS) {
				// Removing through the iterator avoids a ConcurrentModificationException from
				// editing the map while looping over it.
				iterator.remove();
			}
		}

		if (localEscape != null) {
			localEscape.ticksSinceSync++;
			if (localEscape.remainingTicks > 0) {
				localEscape.remainingTicks--;
			}

			// The prompt is dropped if its target is no longer the local player's id, its time ran
			// out, or the server stopped syncing it.
			if (localEscape.targetId != minecraft.field_71439_g.func_145782_y()
					|| localEscape.remainingTicks <= 0
					|| localEscape.ticksSinceSync > SYNC_WATCHDOG_TICKS) {
				localEscape = null;
			}
		}

		// Same aging and removal rules, applied independently to the genjutsu prompt.
		if (localGenjutsuEscape != null) {
			localGenjutsuEscape.ticksSinceSync++;
			if (localGenjutsuEscape.remainingTicks > 0) {
				localGenjutsuEscape.remainingTicks--;
			}
			if (localGenjutsuEscape.targetId != minecraft.field_71439_g.func_145782_y()
					|| localGenjutsuEscape.remainingTicks <= 0
					|| localGenjutsuEscape.ticksSinceSync > SYNC_WATCHDOG_TICKS) {
				localGenjutsuEscape = null;
			}
		}
	}

	@SubscribeEvent
	public void onKeyInput(InputEvent.KeyInputEvent event) {
		// Each prompt revision is answered at most once.
		EscapeState target = localEscape != null ? localEscape : localGenjutsuEscape;
		// Only a fresh press counts, not a repeat or release, and a revision already answered is
		// skipped.
		if (target == null || event.getAction() != GLFW.GLFW_PRESS || target.lastSubmittedRevision == target.revision) {
			return;
		}

		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null) {
			return;
		}

		// Keys pressed while a screen is open belong to that screen.
		if (minecraft.field_71462_r != null) {
			return;
		}

		// A prompt meant for another entity id is never answered from this client.
		if (minecraft.field_71439_g.func_145782_y() != target.targetId) {
			return;
		}

		// Only W, A, S and D map to input; any other key returns 0 and leaves the revision still
		// answerable.
		char input = keyToInput(event.getKey());
		if (input == 0) {
			return;
		}

		// The revision is marked before sending, so later presses are ignored until the server
		// sends a new revision.
		target.lastSubmittedRevision = target.revision;
		IceeramenMod.PACKET_HANDLER.sendToServer(new ShacklingStakesNetwork.ShacklingStakesInputC2SPacket(target.sessionId, target.revision, input));
	}

	@SubscribeEvent
	public void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		clearAllInternal();
	}

	@SubscribeEvent
	public void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
		clearAllInternal();
	}

	private void acceptVisualInternal(ShacklingStakesNetwork.ShacklingStakesVisualS2CPacket packet) {
		// An end packet removes the session only if its target matches the stored one; it is
		// handled before the context check, so it works even without a world.
		if (!packet.isActive()) {
			VisualState existing = visuals.get(packet.getSessionId());
			if (existing != null && existing.targetId == packet.getTargetId()) {
				visuals.remove(packet.getSessionId());
			}
			return;
		}

		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
			return;
		}

		// Adopting the context first clears state left from another world before the new session
		// is stored.
		adoptClientContext(minecraft);

		// Keep only one session per target: drop other sessions for the
		// same target before storing this one.
		Iterator<VisualState> iterator = visuals.values().iterator();
		while (iterator.hasNext()) {
			VisualState existing = iterator.next();
			if (existing.targetId == packet.getTargetId() && existing.sessionId != packet.getSessionId()) {
				iterator.remove();
			}
		}

		VisualState state = visuals.get(packet.getSessionId());
		// Identity fields are final, so a changed caster or target under the same id builds a new
		// state instead of updating.
		if (state == null || state.casterId != packet.getCasterId() || state.targetId != packet.getTargetId()) {
			state = new VisualState(packet);
			visuals.put(packet.getSessionId(), state);
		} else {
			state.accept(packet);
		}
	}

	private void acceptEscapeInternal(ShacklingStakesNetwork.ShacklingStakesEscapeS2CPacket packet) {
		// Genjutsu sessions use the same packet but are tracked in their
		// own escape state.
		if (GenjutsuReleaseRules.isGenjutsuSessionId(packet.getSessionId())) {
			acceptGenjutsuEscape(packet);
			return;
		}

		// An end packet clears the prompt only when its session id matches the open one.
		if (!packet.isActive()) {
			if (localEscape != null && localEscape.sessionId == packet.getSessionId()) {
				localEscape = null;
			}
			return;
		}

		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
			return;
		}

		// Prompts addressed to other players are ignored on this client.
		if (minecraft.field_71439_g.func_145782_y() != packet.getTargetId()) {
			return;
		}

		adoptClientContext(minecraft);

		if (localEscape == null || localEscape.sessionId != packet.getSessionId()) {
			localEscape = new EscapeState(packet);
		} else {
			// Older revisions are ignored. Example: holding revision 5, packet 4 is dropped,
			// packet 5 refreshes values and timers without reopening input, and packet 6 reopens
			// it.
			if (packet.getRevision() >= localEscape.revision) {
				localEscape.accept(packet);
			}
		}
	}

	/**
	 * Mirrors the stake prompt path on its own slot, so a stake prompt and a genjutsu prompt can
	 * be open at the same time.
	 */
	private void acceptGenjutsuEscape(ShacklingStakesNetwork.ShacklingStakesEscapeS2CPacket packet) {
		if (!packet.isActive()) {
			if (localGenjutsuEscape != null && localGenjutsuEscape.sessionId == packet.getSessionId()) {
				localGenjutsuEscape = null;
			}
			return;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
			return;
		}
		if (minecraft.field_71439_g.func_145782_y() != packet.getTargetId()) {
			return;
		}

		adoptClientContext(minecraft);

		if (localGenjutsuEscape == null || localGenjutsuEscape.sessionId != packet.getSessionId()) {
			localGenjutsuEscape = new EscapeState(packet);
		} else {
			if (packet.getRevision() >= localGenjutsuEscape.revision) {
				localGenjutsuEscape.accept(packet);
			}
		}
	}

	private void adoptClientContext(Minecraft minecraft) {
		// A first adoption, when nothing was recorded, clears nothing; only a switch away from a
		// recorded world or player does.
		if (activeWorld != null && (activeWorld != minecraft.field_71441_e || activePlayer != minecraft.field_71439_g)) {
			clearAllInternal();
		}
		activeWorld = minecraft.field_71441_e;
		activePlayer = minecraft.field_71439_g;
	}

	private void clearAllInternal() {
		visuals.clear();
		localEscape = null;
		localGenjutsuEscape = null;
		// Forgetting the context too lets the next tick or packet adopt the current one without
		// clearing again.
		activeWorld = null;
		activePlayer = null;
	}

	/**
	 * Returns 0 for every key other than W, A, S and D, which callers treat as no input.
	 */
	private static char keyToInput(int key) {
		if (key == GLFW.GLFW_KEY_W) {
			return 'W';
		}
		if (key == GLFW.GLFW_KEY_A) {
			return 'A';
		}
		if (key == GLFW.GLFW_KEY_S) {
			return 'S';
		}
		if (key == GLFW.GLFW_KEY_D) {
			return 'D';
		}
		return 0;
	}

	/**
	 * Mutable visual state. Remaining time counts down locally between
	 * server syncs.
	 */
	private static final class VisualState {

		private final int sessionId;

		private final int casterId;

		private final int targetId;

		private int durationTicks;

		/**
		 * Counts down once per tick between syncs and is overwritten by each packet.
		 */
		private int remainingTicks;

		private Vector3d anchor;

		private float facingYaw;

		private long seed;

		private int ticksSinceSync;

		private int missingEntityTicks;

		/**
		 * Fixes the identity from the first packet, then fills the rest through accept.
		 */
		private VisualState(ShacklingStakesNetwork.ShacklingStakesVisualS2CPacket packet) {
			this.sessionId = packet.getSessionId();
			this.casterId = packet.getCasterId();
			this.targetId = packet.getTargetId();
			accept(packet);
		}

		/**
		 * Every accepted packet resets both counters, renewing the sync watchdog and the
		 * missing-entity grace.
		 */
		private void accept(ShacklingStakesNetwork.ShacklingStakesVisualS2CPacket packet) {
			this.durationTicks = packet.getDurationTicks();
			this.remainingTicks = packet.getRemainingTicks();
			this.anchor = packet.getAnchor();
			this.facingYaw = packet.getFacingYaw();
			this.seed = packet.getSeed();
			this.ticksSinceSync = 0;
			this.missingEntityTicks = 0;
		}

		private VisualSession snapshot() {
			return new VisualSession(sessionId, casterId, targetId, durationTicks, remainingTicks, anchor, facingYaw, seed, ticksSinceSync);
		}
	}

	/**
	 * Mutable escape state. The last submitted revision keeps a prompt from
	 * being answered more than once.
	 */
	private static final class EscapeState {

		private final int targetId;

		private final int sessionId;

		private int revision;

		private char prompt;

		private int progress;

		private int required;

		private int remainingTicks;

		private int ticksSinceSync;

		/**
		 * -1 marks the current revision as not yet answered.
		 */
		private int lastSubmittedRevision = -1;

		private EscapeState(ShacklingStakesNetwork.ShacklingStakesEscapeS2CPacket packet) {
			this.targetId = packet.getTargetId();
			this.sessionId = packet.getSessionId();
			accept(packet);
		}

		private void accept(ShacklingStakesNetwork.ShacklingStakesEscapeS2CPacket packet) {
			// In the constructor previousRevision is still 0; the reset is then skipped only for
			// revision 0, when the field already holds -1.
			int previousRevision = revision;
			this.revision = packet.getRevision();
			this.prompt = packet.getPrompt();
			this.progress = packet.getProgress();
			this.required = packet.getRequired();
			this.remainingTicks = packet.getRemainingTicks();
			this.ticksSinceSync = 0;

			// A new revision can be answered again.
			if (revision != previousRevision) {
				lastSubmittedRevision = -1;
			}
		}

		private EscapeSession snapshot() {
			return new EscapeSession(targetId, sessionId, revision, prompt, progress, required, remainingTicks, ticksSinceSync);
		}
	}

	/**
	 * Immutable copy of a visual session as it stood when the snapshot was taken.
	 */
	public static final class VisualSession {

		private final int sessionId;

		private final int casterId;

		private final int targetId;

		private final int durationTicks;

		private final int remainingTicks;

		private final Vector3d anchor;

		private final float facingYaw;

		private final long seed;

		private final int ticksSinceSync;

		private VisualSession(int sessionId, int casterId, int targetId, int durationTicks, int remainingTicks, Vector3d anchor, float facingYaw, long seed, int ticksSinceSync) {
			this.sessionId = sessionId;
			this.casterId = casterId;
			this.targetId = targetId;
			this.durationTicks = durationTicks;
			this.remainingTicks = remainingTicks;
			this.anchor = anchor;
			this.facingYaw = facingYaw;
			this.seed = seed;
			this.ticksSinceSync = ticksSinceSync;
		}

		public int getSessionId() {
			return sessionId;
		}

		public int getCasterId() {
			return casterId;
		}

		public int getTargetId() {
			return targetId;
		}

		public int getDurationTicks() {
			return durationTicks;
		}

		public int getRemainingTicks() {
			return remainingTicks;
		}

		public Vector3d getAnchor() {
			return anchor;
		}

		public float getFacingYaw() {
			return facingYaw;
		}

		/**
		 * Casts the stored long to int, keeping only its low 32 bits; getSeedLong returns the full
		 * value.
		 */
		public int getSeed() {
			return (int) seed;
		}

		public long getSeedLong() {
			return seed;
		}

		/**
		 * Example: duration 100 with 30 remaining gives age 70; if remaining ever exceeds
		 * duration, the age is clamped to 0.
		 */
		public int getAgeTicks() {
			return Math.max(0, durationTicks - remainingTicks);
		}

		public int getTicksSinceSync() {
			return ticksSinceSync;
		}
	}

	/**
	 * Immutable copy of an escape prompt as it stood when the snapshot was taken.
	 */
	public static final class EscapeSession {

		private final int targetId;

		private final int sessionId;

		private final int revision;

		private final char prompt;

		private final int progress;

		private final int required;

		private final int remainingTicks;

		private final int ticksSinceSync;

		private EscapeSession(int targetId, int sessionId, int revision, char prompt, int progress, int required, int remainingTicks, int ticksSinceSync) {
			this.targetId = targetId;
			this.sessionId = sessionId;
			this.revision = revision;
			this.prompt = prompt;
			this.progress = progress;
			this.required = required;
			this.remainingTicks = remainingTicks;
			this.ticksSinceSync = ticksSinceSync;
		}

		public int getTargetId() {
			return targetId;
		}

		public int getSessionId() {
			return sessionId;
		}

		public int getRevision() {
			return revision;
		}

		public char getPrompt() {
			return prompt;
		}

		public int getProgress() {
			return progress;
		}

		public int getRequired() {
			return required;
		}

		public int getRemainingTicks() {
			return remainingTicks;
		}

		/**
		 * Ticks since the last packet at snapshot time; values near 60 mean the prompt is about to
		 * be dropped.
		 */
		public int getTicksSinceSync() {
			return ticksSinceSync;
		}
	}
}
