/*
 * Computes the timing of mission NPC melee combos: how many hits, which animation and playback
 * speed each hit uses, the tick gap after each hit and the reset before the next combo. cadence is
 * the entry point. It resolves a Style and a Band, combines fight and mode pace with the player
 * swing time, and floors every gap by an animation contact window or a vanilla minimum. It then
 * packs the result into a Cadence. Band ordinals index every per-band table, so those tables must
 * keep four entries in EARLY to ELITE order. Per-hit damage is scaled so one full cycle deals the
 * same damage per second as a single old 20-tick swing.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Fixed <b>base</b> timing policy for mission-owned NPC melee combos. Fight and mode pace multiply
 * this base within fixed bounds.
 */
public final class NpcMeleeComboPolicy {
    /**
     * One old NPC swing every 20 ticks; it caps each desired gap and is the reference for jabShare
     * and oldDamagePerSecond.
     */
    public static final int OLD_SWING_TICKS = 20;
    /**
     * jabShare is proportional to this ratio, so with 1.0 a combo cycle deals exactly
     * oldDamagePerSecond, and any other value scales the cycle's damage by the same amount.
     */
    public static final double DPS_RATIO = 1.00;
    public static final double PLAYER_BASE_ATTACK_SPEED = 4.0;
    /**
     * fightPace clamps a fight's scale to this narrow range; mode pace gets the wider range below,
     * and the two are multiplied.
     */
    public static final double MIN_FIGHT_PACE = 0.85;
    public static final double MAX_FIGHT_PACE = 1.15;
    public static final double MIN_MODE_PACE = 0.25;
    public static final double MAX_MODE_PACE = 4.0;
    /**
     * Gap floor used when epicFight is false, in place of the animation contact window.
     */
    public static final int VANILLA_MIN_GAP_TICKS = 3;
    /**
     * Lower power bounds for the bands, inclusive: a power of exactly 25 is already RISING.
     */
    public static final double RISING_POWER = 25.0;
    public static final double VETERAN_POWER = 50.0;
    public static final double ELITE_POWER = 70.0;

    // Gap     = swing x factor x pace: early slowest, elite fastest, never below the animation floor.
    // Reset   = weapons use swing x factor x pace; fists use a fixed tick count x pace.
    static final double[] GAP_FACTOR = {1.40, 1.20, 1.00, 0.85};
    /**
     * Hit counts per band, including the finisher; every entry is at least 2, so gaps has at least
     * one slot and hits - 1 is a valid index.
     */
    static final int[] FIST_HITS = {3, 4, 5, 5};
    static final int[] WEAPON_HITS = {2, 3, 3, 4};
    /**
     * Fist resets ignore attack speed: this base is only multiplied by pace and capped at
     * MAX_FIST_RESET_TICKS.
     */
    static final int[] FIST_RESET_TICKS = {16, 14, 12, 10};
    static final int MAX_FIST_RESET_TICKS = 32;
    /**
     * Multiplies the swing time; for example, swing 5 at EARLY with pace 1 gives round(7.5) = 8,
     * which is then clamped into [8, 24].
     */
    static final double[] WEAPON_RESET_FACTOR = {1.50, 1.30, 1.10, 0.90};
    static final int MIN_WEAPON_RESET_TICKS = 8;
    static final int MAX_WEAPON_RESET_TICKS = 24;
    /**
     * The finisher deals jabShare times this multiplier, while every other hit deals jabShare.
     */
    public static final double FIST_FINISHER = 1.60;
    public static final double WEAPON_FINISHER = 1.40;
    public static final float JAB_KNOCKBACK_SCALE = 0.25F;
    /**
     * Both finisher knockback tables are indexed by band ordinal.
     */
    static final float[] FINISHER_KNOCKBACK_SCALE = {1.50F, 1.75F, 2.00F, 2.25F};
    static final float[] EPIC_FIGHT_FINISHER_KNOCKBACK = {0.50F, 0.60F, 0.70F, 0.80F};
    /**
     * Bounds applied by animationSpeed to EpicFight playback speed.
     */
    public static final double MIN_ANIMATION_SPEED = 0.5;
    public static final double MAX_ANIMATION_SPEED = 4.0;

    private NpcMeleeComboPolicy() {
    }

    /**
     * Strength tiers in rising order; the ordinal is the index into every per-band table.
     */
    public enum Band {
        EARLY,
        RISING,
        VETERAN,
        ELITE;

        /**
         * "VETERAN" becomes "Veteran": the first letter is kept and the rest is lower-cased.
         */
        public String displayName() {
            String value = name();
            return value.charAt(0) + value.substring(1).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One EpicFight animation timing contract: hand, convert time, end of the contact window and
     * total length, all in seconds.
     */
    public enum Anim {
        FIST_AUTO1(true, 0.08, 0.11, 0.50, false),
        FIST_AUTO2(false, 0.08, 0.11, 0.50, false),
        FIST_AUTO3(true, 0.08, 0.16, 0.50, false),
        FIST_DASH(false, 0.06, 0.30, 0.9167, false),
        SWORD_AUTO1(false, 0.13, 0.11, 0.625, true),
        SWORD_AUTO2(false, 0.13, 0.11, 0.625, true),
        SWORD_AUTO3(false, 0.13, 0.11, 0.625, true),
        SWORD_DUAL_AUTO1(false, 0.16, 0.11, 0.625, true),
        SWORD_DUAL_AUTO2(true, 0.13, 0.11, 0.625, true),
        SWORD_DUAL_AUTO3(false, 0.18, 0.35, 0.60, true),
        KATANA_AUTO1(false, 0.06, 0.16, 0.50, true),
        KATANA_AUTO2(false, 0.16, 0.11, 0.50, true),
        KATANA_AUTO3(false, 0.06, 0.21, 0.50, true),
        LONGSWORD_AUTO1(false, 0.10, 0.30, 0.8333, true),
        LONGSWORD_AUTO2(false, 0.15, 0.21, 0.8333, true),
        LONGSWORD_AUTO3(false, 0.15, 0.16, 0.8333, true),
        GREATSWORD_AUTO1(false, 0.20, 0.60, 1.00, true),
        GREATSWORD_AUTO2(false, 0.20, 0.60, 1.00, true),
        GREATSWORD_DASH(false, 0.11, 0.80, 1.1667, true),
        DAGGER_AUTO1(false, 0.08, 0.15, 0.4166, true),
        DAGGER_AUTO2(false, 0.08, 0.10, 0.4166, true),
        DAGGER_AUTO3(false, 0.08, 0.26, 0.4166, true),
        SPEAR_TWOHAND_AUTO1(false, 0.25, 0.15, 0.8333, true),
        SPEAR_TWOHAND_AUTO2(false, 0.25, 0.15, 0.8333, true),
        SPEAR_DASH(false, 0.16, 0.30, 0.70, true),
        AXE_AUTO1(false, 0.16, 0.16, 1.00, true),
        AXE_AUTO2(false, 0.16, 0.16, 1.00, true),
        AXE_DASH(false, 0.25, 0.46, 0.8667, true);

        public final boolean offHand;
        public final double convertSeconds;
        public final double contactEndSeconds;
        public final double totalSeconds;
        /**
         * When false, animationSpeed plays this animation at 1.0 whatever the attack speed; every
         * fist animation has it false.
         */
        public final boolean followsAttackSpeed;

        Anim(boolean offHand, double convertSeconds, double contactEnd, double totalSeconds,
                boolean followsAttackSpeed) {
            this.offHand = offHand; this.convertSeconds = convertSeconds;
            this.contactEndSeconds = contactEnd; this.totalSeconds = totalSeconds;
            this.followsAttackSpeed = followsAttackSpeed;
        }

        public String field() { return name(); }

        /**
         * Ticks until this animation's contact window has ended at the given speed, plus one. This
         * prevents a compressed cadence from starting a later swing while an older contact window can
         * still hit.
         */
        public int minGapTicks(double speed) {
            // A non-positive speed counts as normal speed. Only the contact part is divided by
            // speed; the convert time is not. Example: FIST_AUTO1 at speed 1 gives (0.08 + 0.11) x
            // 20 = 3.8, which rounds up to 4, plus 1 makes 5 ticks.
            double divisor = speed > 0.0 ? speed : 1.0;
            // The tiny epsilon stops floating-point error from pushing a result that should be a
            // whole tick just above it, which would round up one tick too far.
            return (int) Math.ceil(((convertSeconds + contactEndSeconds / divisor) * 20.0) - 1.0e-9) + 1;
        }

        /**
         * Full play length in ticks, rounded up, again with unscaled convert time. Example:
         * SWORD_AUTO1 at speed 2.5 gives (0.13 + 0.25) x 20 = 7.6, so 8 ticks.
         */
        public int playTicks(double speed) {
            double divisor = speed > 0.0 ? speed : 1.0;
            return (int) Math.ceil(((convertSeconds + totalSeconds / divisor) * 20.0) - 1.0e-9);
        }
    }

    /**
     * Each style has two alternating lead animations, a finisher, a reach value and a weapon flag;
     * the flag selects the weapon hit, reset and finisher values instead of the fist ones.
     */
    public enum Style {
        FIST(Anim.FIST_AUTO1, Anim.FIST_AUTO2, Anim.FIST_AUTO3, 2.4, false),
        SWORD(Anim.SWORD_AUTO1, Anim.SWORD_AUTO2, Anim.SWORD_AUTO3, 2.6, true),
        SWORD_DUAL(Anim.SWORD_DUAL_AUTO1, Anim.SWORD_DUAL_AUTO2, Anim.SWORD_DUAL_AUTO3, 2.6, true),
        KATANA(Anim.KATANA_AUTO1, Anim.KATANA_AUTO2, Anim.KATANA_AUTO3, 2.7, true),
        TACHI(Anim.LONGSWORD_AUTO1, Anim.LONGSWORD_AUTO2, Anim.LONGSWORD_AUTO3, 2.9, true),
        LONGSWORD(Anim.LONGSWORD_AUTO1, Anim.LONGSWORD_AUTO2, Anim.LONGSWORD_AUTO3, 2.9, true),
        GREATSWORD(Anim.GREATSWORD_AUTO1, Anim.GREATSWORD_AUTO2, Anim.GREATSWORD_DASH, 3.0, true),
        DAGGER(Anim.DAGGER_AUTO1, Anim.DAGGER_AUTO2, Anim.DAGGER_AUTO3, 2.4, true),
        SPEAR(Anim.SPEAR_TWOHAND_AUTO1, Anim.SPEAR_TWOHAND_AUTO2, Anim.SPEAR_DASH, 3.2, true),
        AXE(Anim.AXE_AUTO1, Anim.AXE_AUTO2, Anim.AXE_DASH, 2.6, true);

        public final Anim leadA;
        public final Anim leadB;
        public final Anim finisher;
        public final double reach;
        public final boolean weapon;

        Style(Anim leadA, Anim leadB, Anim finisher, double reach, boolean weapon) {
            this.leadA = leadA; this.leadB = leadB; this.finisher = finisher; this.reach = reach;
            this.weapon = weapon;
        }

        /**
         * The last hit, or any index past it, is the finisher; earlier hits use leadA on even
         * indexes and leadB on odd ones, so 4 hits give A, B, A, finisher.
         */
        public Anim animation(int hit, int hits) {
            if (hit >= hits - 1) return finisher;
            return hit % 2 == 0 ? leadA : leadB;
        }

        public boolean uses(Anim animation) {
            return animation == leadA || animation == leadB || animation == finisher;
        }

        /**
         * Null or non-off-hand animations pass through unchanged. Fists map AUTO3 to the dash and
         * AUTO1 to AUTO2. Other styles return leadA, or leadB when leadA is itself off-hand.
         */
        public Anim mainHandSubstitute(Anim animation) {
            if (animation == null || !animation.offHand) return animation;
            if (this == FIST) {
                return animation == Anim.FIST_AUTO3 ? Anim.FIST_DASH : Anim.FIST_AUTO2;
            }
            return leadA.offHand ? leadB : leadA;
        }
    }

    /**
     * Input is trimmed and lower-cased, so " Sword " matches. dualSword only affects "sword",
     * "trident" shares the spear style, and null or unknown text gives null.
     */
    @Nullable
    public static Style styleForType(@Nullable String type, boolean dualSword) {
        if (type == null) return null;
        return switch (type.trim().toLowerCase(Locale.ROOT)) {
            case "fist" -> Style.FIST;
            case "sword" -> dualSword ? Style.SWORD_DUAL : Style.SWORD;
            case "katana" -> Style.KATANA;
            case "tachi" -> Style.TACHI;
            case "longsword" -> Style.LONGSWORD;
            case "greatsword" -> Style.GREATSWORD;
            case "dagger" -> Style.DAGGER;
            case "spear", "trident" -> Style.SPEAR;
            case "axe" -> Style.AXE;
            default -> null;
        };
    }

    /**
     * Power picks a band, and tier can only raise it: tier 1 lifts it to at least VETERAN, tier 2
     * or more to ELITE. Example: power 30 with tier 1 starts as RISING and becomes VETERAN.
     */
    public static Band band(double power, int tier) {
        Band result = power >= ELITE_POWER ? Band.ELITE
                : power >= VETERAN_POWER ? Band.VETERAN
                : power >= RISING_POWER ? Band.RISING : Band.EARLY;
        if (tier >= 2 && result.ordinal() < Band.ELITE.ordinal()) result = Band.ELITE;
        else if (tier >= 1 && result.ordinal() < Band.VETERAN.ordinal()) result = Band.VETERAN;
        return result;
    }

    /**
     * A NaN, zero or negative scale means a neutral 1.0; any other value is clamped, so 2.0
     * becomes 1.15.
     */
    public static double fightPace(double scale) {
        if (Double.isNaN(scale) || scale <= 0.0) return 1.0;
        return clamp(scale, MIN_FIGHT_PACE, MAX_FIGHT_PACE);
    }

    /**
     * Ticks per player swing at 20 ticks per second. Speed is floored at 0.25, so the result is at
     * most 80 ticks; speed 4.0 gives 5.
     */
    public static double playerSwingTicks(double attackSpeed) {
        return 20.0 / Math.max(0.25, attackSpeed);
    }

    /** Attack speed fills the fixed animation envelope, bounded to the allowed speed range. */
    public static double animationSpeed(Anim animation, double attackSpeed) {
        // Example: a 0.625 s sword animation at attack speed 4 plays at 2.5, while a 1.0 s axe
        // animation at speed 5 would be 5.0 and is clamped to 4.0.
        if (animation == null || !animation.followsAttackSpeed) return 1.0;
        double total = animation.totalSeconds * attackSpeed;
        return clamp(total, MIN_ANIMATION_SPEED, MAX_ANIMATION_SPEED);
    }

    /** Immutable resolved cadence for one combo attempt. */
    public static final class Cadence {
        public final Style style;
        public final Band band;
        public final int hits;
        private final int[] gaps;
        private final Anim[] sequence;
        private final double[] speeds;
        public final int reset;
        public final double finisherMultiplier;
        public final double jabShare;
        public final boolean epicFight;

        Cadence(Style style, Band band, int[] gaps, Anim[] sequence, double[] speeds, int reset,
                double finisherMultiplier, double jabShare, boolean epicFight) {
            this.style = style; this.band = band; this.hits = sequence.length;
            this.gaps = gaps; this.sequence = sequence; this.speeds = speeds;
            this.reset = reset; this.finisherMultiplier = finisherMultiplier;
            this.jabShare = jabShare; this.epicFight = epicFight;
        }

        public boolean isFinisher(int hitIndex) { return hitIndex >= hits - 1; }
        public int gapAfter(int hitIndex) {
            return hitIndex >= hits - 1 ? reset : gaps[hitIndex];
        }
        public Anim animation(int hit) {
            // Out-of-range hit indexes clamp to the first or last entry instead of throwing.
            return sequence[Math.max(0, Math.min(hits - 1, hit))];
        }
        public double speed(int hit) {
            return speeds[Math.max(0, Math.min(hits - 1, hit))];
        }

        /** Per-hit damage share: jabs get the jab share, the finisher that times its multiplier. */
        public double share(int hitIndex) {
            return isFinisher(hitIndex) ? jabShare * finisherMultiplier : jabShare;
        }

        /**
         * Example: gaps [7] with reset 8 give a 15-tick cycle.
         */
        public int cycleTicks() {
            int total = reset;
            for (int gap : gaps) total += gap;
            return total;
        }

        /** Actual emitted hits per second over one full cycle. */
        public double hitsPerSecond() { return hits * 20.0 / cycleTicks(); }

        /** Attempt-cycle DPS; attack speed does not change this. */
        public double damagePerSecond(double baseDamage) {
            // The shares of one attempt add up to hits - 1 jabs plus one finisher. With jabShare
            // as set by cadence, this reduces to DPS_RATIO x baseDamage per second.
            double attemptDamage = baseDamage * jabShare
                    * (hits - 1 + finisherMultiplier);
            return attemptDamage * 20.0 / cycleTicks();
        }

        /** Jabs push only lightly; the finisher carries the knockback. */
        public float jabKnockbackScale() { return JAB_KNOCKBACK_SCALE; }

        /** Knockback scale for the final hit, growing with the band. */
        public float finisherKnockbackScale() { return FINISHER_KNOCKBACK_SCALE[band.ordinal()]; }

        /** Fixed knockback for the EpicFight final hit; it increases with the band and stays bounded. */
        public float epicFightFinisherKnockback() { return EPIC_FIGHT_FINISHER_KNOCKBACK[band.ordinal()]; }

        /**
         * Returns a fresh array, so callers cannot change this cadence's gaps through it.
         */
        int[] gapsCopy() { return gaps.clone(); }

        @Override
        public String toString() {
            StringBuilder value = new StringBuilder();
            // Produces text such as "SWORD EARLY x2 gaps 7 reset 8".
            value.append(style).append(' ').append(band).append(" x").append(hits).append(" gaps");
            for (int gap : gaps) value.append(' ').append(gap);
            value.append(" reset ").append(reset);
            return value.toString();
        }
    }

    /**
     * Reference damage per second of one swing every OLD_SWING_TICKS; a base damage of 6 gives 6.
     */
    public static double oldDamagePerSecond(double baseDamage) {
        return baseDamage * 20.0 / OLD_SWING_TICKS;
    }

    /**
     * A null style defaults to FIST and a null band to EARLY. Worked case: SWORD, EARLY, pace 1,
     * attack speed 4, no EpicFight. The swing is 5 ticks, there are 2 hits, the gap is round(5 x
     * 1.4) = 7 and the reset is 8, for a 15-tick cycle. jabShare is then 15 / (20 x 2.4) = 0.3125,
     * which yields exactly the base damage per second.
     */
    public static Cadence cadence(@Nullable Style requestedStyle, @Nullable Band requestedBand,
            double fightPace, double modePace, double playerAttackSpeed, boolean epicFight) {
        Style style = requestedStyle == null ? Style.FIST : requestedStyle;
        Band band = requestedBand == null ? Band.EARLY : requestedBand;
        int index = band.ordinal();
        // A NaN mode pace counts as 1.0 before clamping to [0.25, 4], so the combined pace runs
        // from 0.2125 to 4.6; a higher pace lengthens gaps and resets.
        double pace = fightPace(fightPace) * clamp(Double.isNaN(modePace) ? 1.0 : modePace,
                MIN_MODE_PACE, MAX_MODE_PACE);
        double swing = playerSwingTicks(playerAttackSpeed);
        int hits = style.weapon ? WEAPON_HITS[index] : FIST_HITS[index];
        Anim[] sequence = new Anim[hits];
        double[] speeds = new double[hits];
        for (int hit = 0; hit < hits; hit++) {
            sequence[hit] = style.animation(hit, hits);
            // Without EpicFight every hit plays at speed 1.0.
            speeds[hit] = epicFight ? animationSpeed(sequence[hit], playerAttackSpeed) : 1.0;
        }
        int[] gaps = new int[hits - 1];
        int requiredW4Reset = 0;
        for (int hit = 0; hit < gaps.length; hit++) {
            // The desired gap is the same for every hit and is capped at one old swing; only the
            // floor differs from hit to hit.
            int desired = Math.min(OLD_SWING_TICKS,
                    (int) Math.round(swing * GAP_FACTOR[index] * pace));
            // With EpicFight the floor waits until the current hit's contact window has closed, so
            // the next swing cannot start while that hit can still land.
            int animationFloor = epicFight
                    ? sequence[hit].minGapTicks(speeds[hit])
                    : VANILLA_MIN_GAP_TICKS;
            gaps[hit] = Math.max(animationFloor, desired);
            // Tracks the longest gap so the reset can be raised to at least that length.
            requiredW4Reset = Math.max(requiredW4Reset, gaps[hit]);
        }
        // Weapon resets scale with swing and are clamped to [8, 24]; fist resets ignore swing and
        // have only an upper cap before the floors below.
        int reset = style.weapon
                ? Math.max(MIN_WEAPON_RESET_TICKS, Math.min(MAX_WEAPON_RESET_TICKS,
                        (int) Math.round(swing * WEAPON_RESET_FACTOR[index] * pace)))
                : Math.min(MAX_FIST_RESET_TICKS,
                        (int) Math.round(FIST_RESET_TICKS[index] * pace));
        // Computed in every case but applied only when epicFight is true.
        int finisher = sequence[hits - 1].minGapTicks(speeds[hits - 1]);
        // The reset is never shorter than any gap or the finisher's animation floor.
        reset = Math.max(Math.max(reset, requiredW4Reset),
                epicFight ? finisher : VANILLA_MIN_GAP_TICKS);
        double finisherMultiplier = style.weapon ? WEAPON_FINISHER : FIST_FINISHER;
        int cycle = reset;
        for (int gap : gaps) cycle += gap;
        // Spread one old swing's damage per old swing time over the whole cycle.
        double weightedTicks = DPS_RATIO * cycle;
        // Spreads the cycle's damage over hits - 1 jabs plus a finisher worth finisherMultiplier
        // jabs.
        double jabShare = weightedTicks / (OLD_SWING_TICKS * (hits - 1 + finisherMultiplier));
        return new Cadence(style, band, gaps, sequence, speeds, reset, finisherMultiplier,
                jabShare, epicFight);
    }

    static double clamp(double value, double min, double max) {
        // A NaN value passes through as NaN, which is why callers screen NaN before calling.
        return Math.max(min, Math.min(max, value));
    }
}
