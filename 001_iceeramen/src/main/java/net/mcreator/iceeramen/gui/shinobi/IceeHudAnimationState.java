/*
 * Tracks wall-clock start times for the combat HUD's open and close, per-slot pulses and holds,
 * and health-drop shakes, and turns them into pixel offsets, alpha values and render flags on
 * every call. All state is static: callers report changes through setCombatModeActive,
 * handleSlotAnimation and updateHealth, then query offsets each frame. Elapsed time goes through
 * progress, which clamps to 0..1, then through an easing curve that scales a drop or shake
 * constant. After closing, the combat HUD stays drawn for TOTAL_CLOSE_MS, and the vanilla HUD
 * return then runs for VANILLA_HUD_RETURN_MS.
 */
package net.mcreator.iceeramen.gui.shinobi;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class IceeHudAnimationState {
    private static final int MAX_SLOTS = 8;
    private static final long OPEN_MS = 420L;
    private static final long SLOT_OPEN_MS = 300L;
    private static final long SLOT_STAGGER_MS = 35L;
    private static final long SLOT_PULSE_MS = 180L;
    private static final long HELD_LOOP_MS = 240L;
    private static final long HEALTH_SHAKE_MS = 220L;
    private static final long VANILLA_HUD_GHOST_MS = 120L;
    private static final long VANILLA_HUD_RETURN_MS = 220L;
    /**
     * 545 is when the last slot finishes closing: slot 1 waits (8 - 1) * 35 = 245 ms and then
     * animates for 300 ms, which is longer than the 420 ms panel close.
     */
    private static final long TOTAL_CLOSE_MS = Math.max(420L, 545L);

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

    /**
     * Sized MAX_SLOTS + 1 so that slots 1 to 8 index directly and index 0 is never written. A zero
     * start time means no animation is pending.
     */
    private static final long[] slotPulseStartMs = new long[MAX_SLOTS + 1];
    private static final long[] slotHeldStartMs = new long[MAX_SLOTS + 1];
    private static final boolean[] slotHeld = new boolean[MAX_SLOTS + 1];

    private static boolean combatActive;
    private static long combatOpenStartMs;
    private static long combatCloseStartMs;
    private static double lastHealth = -1.0D;
    private static long healthShakeStartMs;

    private IceeHudAnimationState() {
    }

    /**
     * Acts only on a change of state, so a repeated call does not restart timers. Closing also
     * forgets the health baseline, so the first reading after reopening cannot start a shake.
     */
    public static void setCombatModeActive(boolean active) {
        long now = now();
        if (active && !combatActive) {
            combatOpenStartMs = now;
            combatCloseStartMs = 0L;
        } else if (!active && combatActive) {
            combatCloseStartMs = now;
            clearSlotState();
            lastHealth = -1.0D;
            healthShakeStartMs = 0L;
        }
        combatActive = active;
    }

    public static boolean shouldRenderCombatHud() {
        if (combatActive) {
            return true;
        }
        if (combatCloseStartMs <= 0L) {
            return false;
        }
        return now() - combatCloseStartMs < TOTAL_CLOSE_MS;
    }

    public static boolean shouldSuppressVanillaHud() {
        return combatActive || shouldRenderCombatHud();
    }

    public static boolean shouldRenderVanillaHudExitGhost() {
        // True only during the first 120 ms after opening.
        return combatActive && combatOpenStartMs > 0L && now() - combatOpenStartMs < VANILLA_HUD_GHOST_MS;
    }

    public static boolean shouldAnimateVanillaHudReturn() {
        if (combatActive || combatCloseStartMs <= 0L) {
            return false;
        }

        // The window begins when the close ends and covers 545 to 765 ms after closing.
        long elapsed = now() - combatCloseStartMs - TOTAL_CLOSE_MS;
        return elapsed >= 0L && elapsed < VANILLA_HUD_RETURN_MS;
    }

    public static double getVanillaHudGhostOffsetY() {
        double t = getVanillaHudGhostProgress();
        // At t = 0.5 the cubic gives 0.875, so the ghost sits 29.75 pixels lower; outside the
        // window progress is 1 and the full 34 applies.
        return easeOutCubic(t) * VANILLA_HUD_GHOST_DROP;
    }

    public static double getVanillaHudGhostAlpha() {
        double t = getVanillaHudGhostProgress();
        double fade = 1.0D - t;
        // The squared fade falls fast early: at t = 0.5 alpha is 0.42 * 0.25 = 0.105.
        return VANILLA_HUD_GHOST_ALPHA * fade * fade;
    }

    public static double getVanillaHudReturnOffsetY() {
        double t = getVanillaHudReturnProgress();
        double eased = easeOutBack(t);
        // easeOutBack overshoots 1, so the offset starts at 34, goes briefly negative (about -3 at
        // t = 0.5) and then settles at 0.
        return (1.0D - eased) * VANILLA_HUD_RETURN_DROP;
    }

    public static void updateHealth(double health) {
        long now = now();
        // A negative lastHealth means there is no baseline yet. The 0.01 margin ignores float
        // drift: 20 to 19.5 shakes, 20 to 19.995 does not, and gains never shake.
        if (lastHealth >= 0.0D && health < lastHealth - 0.01D) {
            healthShakeStartMs = now;
        }
        lastHealth = health;
    }

    /**
     * Mode 0 starts a one-shot pulse, mode 1 starts a looping hold that also pulses at once, and
     * mode 2 ends the hold. Other modes, and slots outside 1..8, do nothing.
     */
    public static void handleSlotAnimation(int slot, int mode) {
        if (slot < 1 || slot > MAX_SLOTS) {
            return;
        }

        long now = now();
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

    public static long getSlotHeldElapsedMs(int slot) {
        if (slot < 1 || slot > MAX_SLOTS || !slotHeld[slot] || slotHeldStartMs[slot] <= 0L) {
            return 0L;
        }
        return Math.max(0L, now() - slotHeldStartMs[slot]);
    }

    public static Offset getHudOpenOffset() {
        long now = now();
        if (combatActive && combatOpenStartMs > 0L) {
            double t = progress(now - combatOpenStartMs, OPEN_MS);
            double eased = easeOutBack(t);
            return new Offset(0.0D, (1.0D - eased) * HUD_OPEN_DROP);
        }
        if (!combatActive && combatCloseStartMs > 0L) {
            // Closing reuses OPEN_MS. easeInBack first dips below 0, so at t = 0.5 the panel lifts
            // about 21 pixels before it drops the full 240.
            double t = progress(now - combatCloseStartMs, OPEN_MS);
            double eased = easeInBack(t);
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
        // Five horizontal swings and four vertical ones, both shrinking linearly to 0 at 220 ms.
        double x = Math.sin(t * Math.PI * 10.0D) * HEALTH_SHAKE_X * decay;
        double y = Math.cos(t * Math.PI * 8.0D) * HEALTH_SHAKE_Y * decay;
        return new Offset(x, y);
    }

    private static Offset getSlotOpenOffset(int slot, long now) {
        if (combatActive && combatOpenStartMs > 0L) {
            // Slots open 35 ms apart, so slot 8 starts 245 ms late; until its turn it waits at the
            // full 46-pixel drop.
            long elapsed = now - combatOpenStartMs - ((long) (slot - 1) * SLOT_STAGGER_MS);
            if (elapsed < 0L) {
                return new Offset(0.0D, SLOT_OPEN_DROP);
            }
            double t = progress(elapsed, SLOT_OPEN_MS);
            double eased = easeOutBack(t);
            return new Offset(0.0D, (1.0D - eased) * SLOT_OPEN_DROP);
        }

        if (!combatActive && combatCloseStartMs > 0L) {
            // Closing runs in reverse: slot 8 leaves first and slot 1 starts 245 ms later, staying
            // at rest until then.
            long elapsed = now - combatCloseStartMs - ((long) (MAX_SLOTS - slot) * SLOT_STAGGER_MS);
            if (elapsed < 0L) {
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

        // While held, the pulse repeats every 240 ms, plays for the first 180 ms of each loop and
        // then idles, which the check below enforces: 500 ms into a hold is 20 ms into a pulse,
        // while 430 ms gives 190 and no offset.
        if (slotHeld[slot]) {
            long heldElapsed = now - slotHeldStartMs[slot];
            if (heldElapsed < 0L) {
                return Offset.ZERO;
            }
            elapsed = heldElapsed % HELD_LOOP_MS;
        } else if (slotPulseStartMs[slot] <= 0L || elapsed < 0L || elapsed >= SLOT_PULSE_MS) {
            return Offset.ZERO;
        }

        if (elapsed >= SLOT_PULSE_MS) {
            return Offset.ZERO;
        }

        double t = progress(elapsed, SLOT_PULSE_MS);
        double decay = 1.0D - t;
        double x = Math.sin(t * Math.PI * 6.0D) * SLOT_PULSE_SHAKE * decay;
        // The vertical motion is one sine hump that peaks at -8 at t = 0.5.
        double y = -Math.sin(t * Math.PI) * SLOT_PULSE_UP;
        return new Offset(x, y);
    }

    private static double easeOutBack(double t) {
        double c1 = 1.70158D;
        double c3 = c1 + 1.0D;
        double shifted = t - 1.0D;
        // Gives 0 at t = 0 and 1 at t = 1, and exceeds 1 in between (about 1.088 at t = 0.5).
        return 1.0D + c3 * shifted * shifted * shifted + c1 * shifted * shifted;
    }

    private static double easeInBack(double t) {
        return 1.0D - easeOutBack(1.0D - t);
    }

    private static double easeOutCubic(double t) {
        double shifted = 1.0D - t;
        return 1.0D - shifted * shifted * shifted;
    }

    private static double getVanillaHudGhostProgress() {
        if (!combatActive || combatOpenStartMs <= 0L) {
            return 1.0D;
        }
        return progress(now() - combatOpenStartMs, VANILLA_HUD_GHOST_MS);
    }

    private static double getVanillaHudReturnProgress() {
        if (combatActive || combatCloseStartMs <= 0L) {
            return 1.0D;
        }
        return progress(now() - combatCloseStartMs - TOTAL_CLOSE_MS, VANILLA_HUD_RETURN_MS);
    }

    /**
     * A non-positive duration counts as finished, and a negative elapsed time gives 0.
     */
    private static double progress(long elapsed, long duration) {
        if (duration <= 0L) {
            return 1.0D;
        }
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
        // Uses wall-clock time, so a clock change can make elapsed values negative; the guards
        // treat those as not started.
        return System.currentTimeMillis();
    }

    /**
     * An immutable pair of pixel offsets. add returns a new instance, or this one when given null.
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
            return (int) Math.round(this.x);
        }

        public int roundedY() {
            return (int) Math.round(this.y);
        }

        public Offset add(Offset other) {
            if (other == null) {
                return this;
            }
            return new Offset(this.x + other.x, this.y + other.y);
        }
    }
}
