package net.mcreator.iceeramen.gui.shinobi;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only HUD animation state for hotbar combat mode.
 *
 * <p>This class drives entrance, exit, and pulse offsets while the existing handlers keep their current draw order,
 * text locations, and element placement.
 */
@OnlyIn(Dist.CLIENT)
public final class IceeHudAnimationState {
	// Presentation tuning stays local to this file. HUD geometry and layout remain owned by the handlers.
	private static final int MAX_SLOTS = 8;
	private static final long OPEN_MS = 420L;
	private static final long SLOT_OPEN_MS = 300L;
	private static final long SLOT_STAGGER_MS = 35L;
	private static final long SLOT_PULSE_MS = 180L;
	private static final long HELD_LOOP_MS = 240L;
	private static final long HEALTH_SHAKE_MS = 220L;
	private static final long CHAKRA_PILL_SHAKE_MS = 300L;
	private static final long VANILLA_HUD_GHOST_MS = 120L;
	private static final long VANILLA_HUD_RETURN_MS = 220L;
	/**
	 * The close window lasts until the last staggered slot finishes: max(420, 300 + 35 * 7) = 545
	 * ms.
	 */
	private static final long TOTAL_CLOSE_MS = Math.max(OPEN_MS, SLOT_OPEN_MS + SLOT_STAGGER_MS * (MAX_SLOTS - 1));

	// Use downward offsets so each element rises into its anchored position without changing layout math.
	private static final double HUD_OPEN_DROP = 70.0D;
	private static final double HUD_CLOSE_DROP = 240.0D;
	private static final double VANILLA_HUD_GHOST_DROP = 34.0D;
	private static final double VANILLA_HUD_GHOST_ALPHA = 0.42D;
	private static final double VANILLA_HUD_RETURN_DROP = 34.0D;
	private static final double SLOT_OPEN_DROP = 46.0D;
	private static final double SLOT_PULSE_UP = 8.0D;
	private static final double SLOT_PULSE_SHAKE = 3.0D;
	private static final double HEALTH_SHAKE_X = 4.0D;
	private static final double HEALTH_SHAKE_Y = 2.0D;
	private static final double CHAKRA_PILL_SHAKE_X = 2.5D;
	private static final double CHAKRA_PILL_SHAKE_Y = 1.25D;

	// Slot pulse state is 1-indexed to match the current hotbar slot handlers.
	private static final long[] slotPulseStartMs = new long[MAX_SLOTS + 1];
	private static final long[] slotHeldStartMs = new long[MAX_SLOTS + 1];
	private static final boolean[] slotHeld = new boolean[MAX_SLOTS + 1];

	// Combat-mode open and close are separate timelines.
	private static boolean combatActive;
	private static long combatOpenStartMs;
	private static long hotbarCycleStartMs;
	private static long combatCloseStartMs;
	private static double lastHealth = -1.0D;
	private static long healthShakeStartMs;
	private static long chakraPillShakeStartMs;

	private IceeHudAnimationState() {
	}

	public static void setCombatModeActive(boolean active) {
		long now = now();
		// Only real transitions reset timelines. A repeated call with the same value changes
		// nothing else.
		if (active && !combatActive) {
			// New combat-mode engagement; replay the HUD entrance.
			combatOpenStartMs = now;
			combatCloseStartMs = 0L;
		} else if (!active && combatActive) {
			// Exit keeps the combat HUD rendering until the close timeline has finished.
			combatCloseStartMs = now;
			hotbarCycleStartMs = 0L;
			clearSlotState();
			lastHealth = -1.0D;
			healthShakeStartMs = 0L;
		}
		combatActive = active;
	}

	public static void handleCombatHotbarCycle() {
		// Slot pulses and holds are cleared even outside combat mode. Only the reveal restart
		// needs combat mode.
		clearSlotState();
		if (combatActive) {
			// A hotbar cycle starts the slot reveal immediately without re-running the full HUD open.
			hotbarCycleStartMs = now();
		}
	}

	public static boolean shouldRenderCombatHud() {
		if (combatActive) {
			return true;
		}
		// Keep rendering through the exit window so the HUD can slide away before the vanilla HUD returns.
		return combatCloseStartMs > 0L && now() - combatCloseStartMs < TOTAL_CLOSE_MS;
	}

	public static boolean shouldSuppressVanillaHud() {
		return combatActive || shouldRenderCombatHud();
	}

	public static boolean shouldRenderVanillaHudExitGhost() {
		// The ghost covers only the first 120 ms after entering combat mode.
		return combatActive && combatOpenStartMs > 0L && now() - combatOpenStartMs < VANILLA_HUD_GHOST_MS;
	}

	public static boolean shouldAnimateVanillaHudReturn() {
		if (combatActive || combatCloseStartMs <= 0L) {
			return false;
		}
		// The return starts after the full close window ends. It runs from 545 ms to 765 ms after
		// exit.
		long elapsed = now() - combatCloseStartMs - TOTAL_CLOSE_MS;
		return elapsed >= 0L && elapsed < VANILLA_HUD_RETURN_MS;
	}

	public static double getVanillaHudGhostOffsetY() {
		double t = getVanillaHudGhostProgress();
		return easeOutCubic(t) * VANILLA_HUD_GHOST_DROP;
	}

	public static double getVanillaHudGhostAlpha() {
		double t = getVanillaHudGhostProgress();
		double fade = 1.0D - t;
		// Alpha falls off quadratically. At the halfway point it is 0.42 * 0.25 = 0.105.
		return VANILLA_HUD_GHOST_ALPHA * fade * fade;
	}

	public static double getVanillaHudReturnOffsetY() {
		double t = getVanillaHudReturnProgress();
		double eased = easeOutBack(t);
		return (1.0D - eased) * VANILLA_HUD_RETURN_DROP;
	}

	public static void updateHealth(double health) {
		long now = now();
		// The 0.01 margin ignores tiny float drift. The -1 sentinel means the first reading after
		// a reset never shakes.
		if (lastHealth >= 0.0D && health < lastHealth - 0.01D) {
			healthShakeStartMs = now;
		}
		lastHealth = health;
	}

	public static void handleChakraPillConsumed() {
		chakraPillShakeStartMs = now();
	}

	public static void handleSlotAnimation(int slot, int mode) {
		if (slot < 1 || slot > MAX_SLOTS) {
			return;
		}
		long now = now();
		// Mode 0 pulses once, 1 starts holding, 2 releases.
		if (mode == 0) {
			slotPulseStartMs[slot] = now;
		} else if (mode == 1) {
			slotHeld[slot] = true;
			slotHeldStartMs[slot] = now;
			slotPulseStartMs[slot] = now;
		} else if (mode == 2) {
			slotHeld[slot] = false;
			slotHeldStartMs[slot] = 0L;
		}
	}

	public static boolean isSlotHeld(int slot) {
		return slot >= 1 && slot <= MAX_SLOTS && slotHeld[slot];
	}

	/**
	 * Returns how long the hotbar slot has been held in the current press cycle.
	 */
	public static long getSlotHeldElapsedMs(int slot) {
		if (slot < 1 || slot > MAX_SLOTS || !slotHeld[slot] || slotHeldStartMs[slot] <= 0L) {
			return 0L;
		}
		// Clamped so that a wall-clock step backwards cannot produce a negative duration.
		return Math.max(0L, now() - slotHeldStartMs[slot]);
	}

	public static Offset getHudOpenOffset() {
		long now = now();
		long openStart = combatOpenStartMs;
		if (combatActive && openStart > 0L) {
			double t = progress(now - openStart, OPEN_MS);
			double eased = easeOutBack(t);
			// Opening starts below the anchored HUD and rises into place as the back-out lands.
			return new Offset(0.0D, (1.0D - eased) * HUD_OPEN_DROP);
		}
		if (!combatActive && combatCloseStartMs > 0L) {
			// The HUD close uses the 420 ms open duration. After that it sits at the full 240 px
			// drop until rendering stops at 545 ms.
			double t = progress(now - combatCloseStartMs, OPEN_MS);
			double eased = easeInBack(t);
			// Closing mirrors the entrance by accelerating downward using the same easing curve in reverse.
			return new Offset(0.0D, eased * HUD_CLOSE_DROP);
		}
		return Offset.ZERO;
	}

	public static Offset getSlotOffset(int slot) {
		if (slot < 1 || slot > MAX_SLOTS) {
			return Offset.ZERO;
		}
		long now = now();
		Offset open = getSlotOpenOffset(slot, now);
		Offset pulse = getSlotPulseOffset(slot, now);
		return open.add(pulse);
	}

	public static Offset getHealthShakeOffset() {
		long elapsed = now() - healthShakeStartMs;
		if (healthShakeStartMs <= 0L || elapsed < 0L || elapsed >= HEALTH_SHAKE_MS) {
			return Offset.ZERO;
		}
		double t = progress(elapsed, HEALTH_SHAKE_MS);
		double decay = 1.0D - t;
		// The 10π and 8π arguments give 5 and 4 oscillations across the 220 ms shake, shrinking
		// linearly to zero.
		double x = Math.sin(t * Math.PI * 10.0D) * HEALTH_SHAKE_X * decay;
		double y = Math.cos(t * Math.PI * 8.0D) * HEALTH_SHAKE_Y * decay;
		return new Offset(x, y);
	}

	public static Offset getChakraPillShakeOffset() {
		long elapsed = now() - chakraPillShakeStartMs;
		if (chakraPillShakeStartMs <= 0L || elapsed < 0L || elapsed >= CHAKRA_PILL_SHAKE_MS) {
			return Offset.ZERO;
		}
		double t = progress(elapsed, CHAKRA_PILL_SHAKE_MS);
		double decay = 1.0D - t;
		double x = Math.sin(t * Math.PI * 12.0D) * CHAKRA_PILL_SHAKE_X * decay;
		double y = Math.cos(t * Math.PI * 10.0D) * CHAKRA_PILL_SHAKE_Y * decay;
		return new Offset(x, y);
	}

	/**
	 * Continuous shake while a pill is actively being consumed; otherwise falls back to the decaying shake.
	 */
	public static Offset getChakraPillShakeOffset(boolean activelyConsuming) {
		if (!activelyConsuming) {
			return getChakraPillShakeOffset();
		}
		// The phase comes straight from the wall clock, so the loop has no start time: 6 x-cycles
		// and 5 y-cycles per second at 65% amplitude.
		double phase = (now() % 1000L) / 1000.0D;
		double x = Math.sin(phase * Math.PI * 12.0D) * CHAKRA_PILL_SHAKE_X * 0.65D;
		double y = Math.cos(phase * Math.PI * 10.0D) * CHAKRA_PILL_SHAKE_Y * 0.65D;
		return new Offset(x, y);
	}

	private static Offset getSlotOpenOffset(int slot, long now) {
		// The later of the two starts wins, so a hotbar cycle restarts the reveal. Slot 8 begins
		// 245 ms after slot 1.
		long openStart = Math.max(combatOpenStartMs, hotbarCycleStartMs);
		if (combatActive && openStart > 0L) {
			long elapsed = now - openStart - ((slot - 1) * SLOT_STAGGER_MS);
			if (elapsed < 0L) {
				// Slots not yet revealed wait at the full drop.
				return new Offset(0.0D, SLOT_OPEN_DROP);
			}
			double t = progress(elapsed, SLOT_OPEN_MS);
			double eased = easeOutBack(t);
			return new Offset(0.0D, (1.0D - eased) * SLOT_OPEN_DROP);
		}
		if (!combatActive && combatCloseStartMs > 0L) {
			// Exit reverses the cascade so higher slots leave first.
			long elapsed = now - combatCloseStartMs - ((MAX_SLOTS - slot) * SLOT_STAGGER_MS);
			if (elapsed < 0L) {
				// Unlike the open path, a slot waiting its turn to leave stays at its anchored
				// position.
				return Offset.ZERO;
			}
			double t = progress(elapsed, SLOT_OPEN_MS);
			double eased = easeInBack(t);
			return new Offset(0.0D, eased * SLOT_OPEN_DROP);
		}
		return Offset.ZERO;
	}

	private static Offset getSlotPulseOffset(int slot, long now) {
		long elapsed = now - slotPulseStartMs[slot];
		if (slotHeld[slot]) {
			long heldElapsed = now - slotHeldStartMs[slot];
			if (heldElapsed < 0L) {
				return Offset.ZERO;
			}
			// A held slot repeats the pulse every 240 ms. The pulse lasts 180 ms, so the last 60
			// ms of each loop rest at zero.
			elapsed = heldElapsed % HELD_LOOP_MS;
		} else if (slotPulseStartMs[slot] <= 0L || elapsed < 0L || elapsed >= SLOT_PULSE_MS) {
			return Offset.ZERO;
		}
		if (elapsed >= SLOT_PULSE_MS) {
			return Offset.ZERO;
		}
		double t = progress(elapsed, SLOT_PULSE_MS);
		double decay = 1.0D - t;
		// A short shake-plus-rise emphasizes slot activation without permanently changing the layout position.
		double x = Math.sin(t * Math.PI * 6.0D) * SLOT_PULSE_SHAKE * decay;
		// The rise is negative y, which means upward. It peaks at -8 px halfway through the pulse
		// and is back to 0 at the end.
		double y = -Math.sin(t * Math.PI) * SLOT_PULSE_UP;
		return new Offset(x, y);
	}

	/**
	 * This returns 0 at t=0 and 1 at t=1, but overshoots above 1 in between. Elements therefore
	 * briefly pass their anchor before settling.
	 */
	private static double easeOutBack(double t) {
		double c1 = 1.70158D;
		double c3 = c1 + 1.0D;
		double shifted = t - 1.0D;
		return 1.0D + c3 * shifted * shifted * shifted + c1 * shifted * shifted;
	}

	private static double easeInBack(double t) {
		// The inverse mirrors easeOutBack so close animations feel like the open (just reversed) motion.
		return 1.0D - easeOutBack(1.0D - t);
	}

	private static double easeOutCubic(double t) {
		double shifted = 1.0D - t;
		return 1.0D - shifted * shifted * shifted;
	}

	private static double getVanillaHudGhostProgress() {
		if (combatActive && combatOpenStartMs > 0L) {
			return progress(now() - combatOpenStartMs, VANILLA_HUD_GHOST_MS);
		}
		return 1.0D;
	}

	private static double getVanillaHudReturnProgress() {
		if (!combatActive && combatCloseStartMs > 0L) {
			return progress(now() - combatCloseStartMs - TOTAL_CLOSE_MS, VANILLA_HUD_RETURN_MS);
		}
		return 1.0D;
	}

	private static double progress(long elapsed, long duration) {
		if (duration <= 0L) {
			return 1.0D;
		}
		// The result is clamped to [0, 1], so negative or overlong elapsed times never push an
		// easing curve outside its range.
		return Math.max(0.0D, Math.min(1.0D, elapsed / (double) duration));
	}

	private static void clearSlotState() {
		for (int i = 1; i <= MAX_SLOTS; i++) {
			slotPulseStartMs[i] = 0L;
			slotHeldStartMs[i] = 0L;
			slotHeld[i] = false;
		}
	}

	private static long now() {
		// This is wall-clock time, so system clock changes can skip animations. The elapsed < 0
		// checks cover backward jumps.
		return System.currentTimeMillis();
	}

	/**
	 * Immutable pixel offsets returned by IceeHudAnimationState for HUD presentation only.
	 */
	public static final class Offset {
		public static final Offset ZERO = new Offset(0.0D, 0.0D);

		public final double x;
		public final double y;

		public Offset(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public int roundedX() {
			return (int) Math.round(x);
		}

		public int roundedY() {
			return (int) Math.round(y);
		}

		public Offset add(Offset other) {
			if (other == null) {
				return this;
			}
			return new Offset(x + other.x, y + other.y);
		}
	}
}
