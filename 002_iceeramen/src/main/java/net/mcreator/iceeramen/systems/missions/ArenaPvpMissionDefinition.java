/*
 * Defines immutable arena PvP mission records and checks them once, when they are built. The
 * Builder gathers raw input with defaults. The private constructor then normalizes ids, trims text
 * and enforces the cross-field rules, throwing IllegalArgumentException on the first rule broken.
 * AttackFilter and Combo are nested value types that validate themselves in their own
 * constructors, so the mission only has to check that a combo is present or absent. Every id
 * passes through requireId, so all stored ids are trimmed, lower-cased with Locale.ROOT and free
 * of spaces.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ArenaPvpMissionDefinition {
    /**
     * COMBOS is the only objective that may carry a combo, and the constructor enforces that
     * pairing in both directions.
     */
    public enum Objective { DAMAGE, CHAKRA_DRAIN, KILLS, WINS, KILL_STREAK, COMBOS }
    /**
     * ANY, M1 and JUTSU need no value; the other five kinds must carry a non-empty value.
     */
    public enum AttackKind { ANY, M1, JUTSU, REQUIREMENT, CATEGORY, CATEGORY_RELEASE, RELEASE, DOJUTSU_ACTIVE }

    public static final class AttackFilter {
        private final AttackKind kind;
        private final String value;
        private AttackFilter(AttackKind kind, String value) {
            if (kind == null) throw new IllegalArgumentException("Arena attack filter requires a kind.");
            this.kind = kind;
            // Only normalized here, not checked with requireId, so a value containing spaces is
            // accepted; null becomes "".
            this.value = normalize(value);
            // A null value normalizes to "", so requirement(null) fails here rather than storing a
            // null.
            if ((kind == AttackKind.REQUIREMENT || kind == AttackKind.CATEGORY
                    || kind == AttackKind.CATEGORY_RELEASE || kind == AttackKind.RELEASE
                    || kind == AttackKind.DOJUTSU_ACTIVE) && this.value.isEmpty()) {
                throw new IllegalArgumentException("Arena attack filter " + kind + " requires a value.");
            }
        }
        public static AttackFilter any() { return new AttackFilter(AttackKind.ANY, ""); }
        public static AttackFilter m1() { return new AttackFilter(AttackKind.M1, ""); }
        public static AttackFilter jutsu() { return new AttackFilter(AttackKind.JUTSU, ""); }
        public static AttackFilter requirement(String requirementId) { return new AttackFilter(AttackKind.REQUIREMENT, requirementId); }
        public static AttackFilter category(String category) { return new AttackFilter(AttackKind.CATEGORY, category); }
        public static AttackFilter release(String releaseKey) { return new AttackFilter(AttackKind.RELEASE, releaseKey); }
        /**
         * Each half is checked and normalized before joining. For example, (" Ninjutsu ", "FIRE")
         * becomes "ninjutsu:fire", and normalizing again in the constructor leaves it unchanged.
         */
        public static AttackFilter categoryRelease(String category, String releaseKey) {
            return new AttackFilter(AttackKind.CATEGORY_RELEASE,
                    requireId(category, "attack category") + ":" + requireId(releaseKey, "attack release"));
        }
        public static AttackFilter dojutsuActive(String requirementId) {
            return new AttackFilter(AttackKind.DOJUTSU_ACTIVE, requirementId);
        }
        public AttackKind getKind() { return kind; }
        public String getValue() { return value; }
    }

    /**
     * Both factories fix oncePerSetup and sameTarget to true. They differ only in
     * finisherAfterEffectEnds.
     */
    public static final class Combo {
        private final String openerRequirementId;
        private final String requiredEffect;
        private final AttackFilter finisher;
        private final boolean finisherMustKill;
        private final boolean finisherAfterEffectEnds;
        private final int windowTicks;
        private final boolean oncePerSetup;
        private final boolean sameTarget;
        private Combo(String openerRequirementId, String requiredEffect, AttackFilter finisher, boolean finisherMustKill,
                boolean finisherAfterEffectEnds, int windowTicks, boolean oncePerSetup, boolean sameTarget) {
            this.openerRequirementId = requireId(openerRequirementId, "combo opener");
            this.requiredEffect = requireId(requiredEffect, "combo effect");
            if (finisher == null) throw new IllegalArgumentException("Arena combo requires a finisher filter.");
            // windowTicks must be at least 1; 0 or a negative window is rejected. The finisher
            // null check also runs before any field is assigned.
            if (windowTicks <= 0) throw new IllegalArgumentException("Arena combo window must be positive.");
            this.finisher = finisher;
            this.finisherMustKill = finisherMustKill;
            this.finisherAfterEffectEnds = finisherAfterEffectEnds;
            this.windowTicks = windowTicks;
            this.oncePerSetup = oncePerSetup;
            this.sameTarget = sameTarget;
        }
        public static Combo exact(String openerRequirementId, String requiredEffect, AttackFilter finisher,
                boolean finisherMustKill, int windowTicks) {
            return new Combo(openerRequirementId, requiredEffect, finisher, finisherMustKill, false, windowTicks, true, true);
        }
        public static Combo afterEffectEnds(String openerRequirementId, String requiredEffect, AttackFilter finisher,
                boolean finisherMustKill, int windowTicks) {
            return new Combo(openerRequirementId, requiredEffect, finisher, finisherMustKill, true, windowTicks, true, true);
        }
        public String getOpenerRequirementId() { return openerRequirementId; }
        public String getRequiredEffect() { return requiredEffect; }
        public AttackFilter getFinisher() { return finisher; }
        public boolean isFinisherMustKill() { return finisherMustKill; }
        public boolean isFinisherAfterEffectEnds() { return finisherAfterEffectEnds; }
        public int getWindowTicks() { return windowTicks; }
        public boolean isOncePerSetup() { return oncePerSetup; }
        public boolean isSameTarget() { return sameTarget; }
    }

    private final String id;
    private final String title;
    private final String description;
    private final String category;
    private final Objective objective;
    private final double target;
    private final AttackFilter attackFilter;
    private final List<String> requiredAll;
    private final List<String> requiredAny;
    private final Combo combo;
    private final String sequence;

    /**
     * Ids and text are checked first, then objective and target, then the combo rules, which
     * depend on the already-normalized sequence.
     */
    private ArenaPvpMissionDefinition(Builder b) {
        this.id = requireId(b.id, "mission");
        this.title = requireText(b.title, "mission title");
        this.description = requireText(b.description, "mission description");
        this.category = requireId(b.category, "mission category");
        // The target must be finite and above zero. NaN, infinity, 0.0 and -1.0 are all rejected,
        // while a fraction such as 0.5 is allowed.
        if (b.objective == null || !Double.isFinite(b.target) || b.target <= 0.0D) {
            throw new IllegalArgumentException("Arena mission requires an objective and positive finite target.");
        }
        this.objective = b.objective;
        this.target = b.target;
        // A builder given attack(null) still gets a usable filter, so getAttackFilter never
        // returns null.
        this.attackFilter = b.attackFilter == null ? AttackFilter.any() : b.attackFilter;
        // A null entry fails requireId, and duplicates after normalization collapse. For example,
        // "Sharingan" and " sharingan" store one id.
        this.requiredAll = immutableIds(b.requiredAll, "required ability");
        this.requiredAny = immutableIds(b.requiredAny, "alternative ability");
        this.combo = b.combo;
        // A null sequence becomes "", so the combo check below treats it like a blank one.
        this.sequence = b.sequence == null ? "" : b.sequence.trim();
        // The two sides must agree. A COMBOS mission with no combo fails, and so does a combo on
        // any other objective.
        if ((objective == Objective.COMBOS) != (combo != null)) {
            throw new IllegalArgumentException("Arena combo missions must have exactly one combo contract.");
        }
        // This only applies when a combo is present, so for every other mission the sequence may
        // be empty.
        if (combo != null && sequence.isEmpty()) {
            throw new IllegalArgumentException("Arena combo missions require a visible execution sequence.");
        }
    }

    public static Builder builder(String id, String title, Objective objective, double target) {
        return new Builder(id, title, objective, target);
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getCategory() { return category; }
    public Objective getObjective() { return objective; }
    public double getTarget() { return target; }
    public AttackFilter getAttackFilter() { return attackFilter; }
    public List<String> getRequiredAll() { return requiredAll; }
    public List<String> getRequiredAny() { return requiredAny; }
    public Combo getCombo() { return combo; }
    public String getSequence() { return sequence; }

    public static final class Builder {
        private final String id;
        private final String title;
        private final Objective objective;
        private final double target;
        private String description;
        /**
         * Each default still passes through the constructor checks, so "general" is normalized
         * like a caller-supplied category.
         */
        private String category = "general";
        private AttackFilter attackFilter = AttackFilter.any();
        private final List<String> requiredAll = new java.util.ArrayList<>();
        private final List<String> requiredAny = new java.util.ArrayList<>();
        private Combo combo;
        private String sequence = "";
        private Builder(String id, String title, Objective objective, double target) {
            this.id = id;
            this.title = title;
            this.objective = objective;
            this.target = target;
            // The description defaults to the title. A later description(null) or blank value
            // makes build() throw in requireText.
            this.description = title;
        }
        public Builder description(String value) { this.description = value; return this; }
        public Builder category(String value) { this.category = value; return this; }
        public Builder attack(AttackFilter value) { this.attackFilter = value; return this; }
        public Builder requireAll(String... values) { add(requiredAll, values); return this; }
        public Builder requireAny(String... values) { add(requiredAny, values); return this; }
        /**
         * The combo and its sequence are set together, so a combo set through this builder always
         * arrives with the sequence text it must be shown with.
         */
        public Builder combo(Combo value, String sequence) { this.combo = value; this.sequence = sequence; return this; }
        public ArenaPvpMissionDefinition build() { return new ArenaPvpMissionDefinition(this); }
        /**
         * A null varargs array adds nothing, but null elements are kept and only rejected by
         * requireId at build time.
         */
        private static void add(List<String> target, String... values) {
            if (values == null) return;
            for (String value : values) target.add(value);
        }
    }

    /**
     * A linear contains check keeps the first occurrence order; the result cannot be modified by
     * callers.
     */
    private static List<String> immutableIds(List<String> values, String label) {
        List<String> copy = new ArrayList<>();
        for (String value : values) {
            String id = requireId(value, label);
            if (!copy.contains(id)) copy.add(id);
        }
        return Collections.unmodifiableList(copy);
    }
    /**
     * Only the plain space character is rejected. For example, " Fire_Release " yields
     * "fire_release", while "fire release" or "" throws with the raw value in the message.
     */
    private static String requireId(String value, String label) {
        String normalized = normalize(value);
        if (normalized.isEmpty() || normalized.indexOf(' ') >= 0)
            throw new IllegalArgumentException("Invalid arena " + label + " id: " + value);
        return normalized;
    }
    private static String requireText(String value, String label) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) throw new IllegalArgumentException("Missing arena " + label + ".");
        return text;
    }
    /**
     * Locale.ROOT keeps lower-casing the same whatever the default locale is.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
