/*
 * Describes one tailed beast's raid behaviour: a subclass constructor records attack bindings,
 * per-phase attack lists, preferences, combos, locomotion clips and contact options through the
 * protected setup methods, then calls finishProfile last. finishProfile builds the enraged list,
 * checks every clip, binding, rush prefix and combo against rig(), and precomputes roar visual
 * plans, throwing IllegalArgumentException on the first problem. After that the public methods
 * only read this stored state or return fixed tuning tables indexed by attack or phase. Contact
 * boxes come from rig bones, and bones marked distal are stretched down toward the supported
 * ground plane.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.minecraft.util.math.AxisAlignedBB;

public abstract class NativeTailedBeastRaidProfile implements TailedBeastRaidProfile {
    private final String id;
    private final String display;
    private final int tails;
    /**
     * At most one binding per attack; bind throws when a second one is registered for the same
     * attack.
     */
    private final EnumMap<TailedBeastRaidAttack, TailedBeastRaidNativeBinding> bindings =
            new EnumMap<>(TailedBeastRaidAttack.class);
    private final EnumMap<TailedBeastRaidAttack, TailedBeastRaidPressureGeometry> pressures
            = new EnumMap<>(TailedBeastRaidAttack.class);
    private final EnumMap<TailedBeastRaidAttack, TailedBeastRaidRoarVisualPlan> roarPlans
            = new EnumMap<>(TailedBeastRaidAttack.class);
    /**
     * Attacks listed here get selection weight 2.0 instead of 1.0 in attackPreference.
     */
    private final EnumSet<TailedBeastRaidAttack> preferred = EnumSet.noneOf(TailedBeastRaidAttack.class);
    /**
     * Kept in declaration order; comboFollowUps walks it from the end so later combos contribute
     * their follow-ups first.
     */
    private final List<Combo> combos = new ArrayList<>();
    /**
     * Bone name prefixes that replace or extend the default rush contacts; finishProfile requires
     * each to match at least one rig bone.
     */
    private final List<String> rushDistalPrefixes = new ArrayList<>();
    private boolean retainPhysicalRushContacts;
    /**
     * The three phase lists stay empty until phaseOne, phaseTwo and finishProfile fill them, so
     * attacks() returns nothing before setup.
     */
    private List<TailedBeastRaidAttack> first = Collections.emptyList();
    private List<TailedBeastRaidAttack> second = Collections.emptyList();
    private List<TailedBeastRaidAttack> enraged = Collections.emptyList();
    private String walk = "walk";
    private String run = "run";
    private String jump = "jump";
    private String transition = "long_roar";
    private TailedBeastRaidLocomotionPolicy locomotionPolicy
            = TailedBeastRaidLocomotionPolicy.GROUND_FOLLOWING;

    protected NativeTailedBeastRaidProfile(String id, String display, int tails) {
        // Only tail counts 1 to 9 are accepted, which keeps strengthMultiplier between 1.0 and
        // about 2.14.
        if (tails < 1 || tails > 9) {
            throw new IllegalArgumentException("Invalid raid tail number");
        }
        this.id = Objects.requireNonNull(id);
        this.display = Objects.requireNonNull(display);
        this.tails = tails;
    }

    /**
     * distalPrefixes selects which contact bones of this attack expandContactBounds stretches
     * downward; contactIndex is reported by contactProfile.
     */
    protected final void bind(TailedBeastRaidAttack action, String clip,
                              int contactIndex, String... distalPrefixes) {
        if (bindings.put(action, new TailedBeastRaidNativeBinding(
                clip, contactIndex, distalPrefixes)) != null) {
            throw new IllegalArgumentException("Duplicate native raid binding: " + action);
        }
    }

    /**
     * Phase two starts as the same list, so a profile that never adds attacks still has a
     * non-empty phase two.
     */
    protected final void phaseOne(TailedBeastRaidAttack... actions) {
        first = immutable(actions);
        second = first;
    }

    /**
     * Must come after phaseOne because it copies first; the LinkedHashSet keeps phase-one order,
     * appends new attacks and drops repeats, e.g. first [A, B] plus (B, C) gives [A, B, C].
     */
    protected final void phaseTwo(TailedBeastRaidAttack... additions) {
        LinkedHashSet<TailedBeastRaidAttack> actions = new LinkedHashSet<>(first);
        Collections.addAll(actions, additions);
        second = Collections.unmodifiableList(new ArrayList<>(actions));
    }

    protected final void prefer(TailedBeastRaidAttack... actions) {
        Collections.addAll(preferred, actions);
    }

    /**
     * minimumPhase must be 2 to 4 and at least one follow-up is required; the attacks are checked
     * against the phase list later in finishProfile.
     */
    protected final void combo(int minimumPhase, TailedBeastRaidAttack first,
                               TailedBeastRaidAttack... followUps) {
        if (minimumPhase < 2 || minimumPhase > 4 || followUps.length == 0) {
            throw new IllegalArgumentException("Invalid raid combo");
        }
        combos.add(new Combo(minimumPhase, first, immutable(followUps)));
    }

    protected final void locomotion(String walk, String run, String jump) {
        this.walk = Objects.requireNonNull(walk);
        this.run = Objects.requireNonNull(run);
        this.jump = Objects.requireNonNull(jump);
    }

    protected final void transition(String clip) {
        transition = Objects.requireNonNull(clip);
    }

    protected final void locomotionPolicy(TailedBeastRaidLocomotionPolicy policy) {
        locomotionPolicy = Objects.requireNonNull(policy);
    }

    @Override
    public TailedBeastRaidLocomotionPolicy locomotionPolicy() {
        return locomotionPolicy;
    }

    /**
     * A later call for the same attack silently replaces the earlier geometry; attacks without one
     * get null from pressureGeometry.
     */
    protected final void pressure(TailedBeastRaidAttack action,
                                  TailedBeastRaidPressureGeometry geometry) {
        pressures.put(action, Objects.requireNonNull(geometry));
    }

    protected final void rushDistal(String... prefixes) {
        Collections.addAll(rushDistalPrefixes, prefixes);
    }

    /**
     * The retain flag is overwritten by each call of this overload, while prefixes accumulate
     * across calls.
     */
    protected final void rushDistal(boolean retainPhysical, String... prefixes) {
        retainPhysicalRushContacts = retainPhysical;
        rushDistal(prefixes);
    }

    /**
     * Must be the last setup call: it snapshots the phase-two list and reads every binding, so
     * changes made afterwards are not validated or reflected in the enraged list.
     */
    protected final void finishProfile() {
        // The enraged list is phase two with BARRAGE appended unless it is already present; it is
        // a superset of both earlier lists, so checking it checks them all.
        LinkedHashSet<TailedBeastRaidAttack> actions = new LinkedHashSet<>(second);
        actions.add(TailedBeastRaidAttack.BARRAGE);
        enraged = Collections.unmodifiableList(new ArrayList<>(actions));

        for (String clip : Arrays.asList(idleClip(), walk, run, jump, transition,
                bombClip(), deathClip())) {
            validateClip(clip);
        }
        for (TailedBeastRaidAttack action : actions) {
            TailedBeastRaidNativeBinding binding = bindings.get(action);
            // Quick roar, rush, bomb and leap attacks may omit a binding because clip() has
            // fallbacks for them; any other attack without a binding throws.
            if (binding != null) {
                binding.validate(rig());
            } else if (action != TailedBeastRaidAttack.QUICK_ROAR
                    && !action.rush() && !action.bomb()
                    && action != TailedBeastRaidAttack.LEAP) {
                throw new IllegalArgumentException(
                        "Missing native raid binding " + id + ": " + action);
            }
            validateClip(clip(action));
        }
        // Also validates bindings for attacks that appear in no phase list.
        for (TailedBeastRaidNativeBinding binding : bindings.values()) {
            binding.validate(rig());
        }
        for (String prefix : rushDistalPrefixes) {
            if (rig().bones().stream().noneMatch(bone -> bone.startsWith(prefix))) {
                throw new IllegalArgumentException("Unknown distal rush strike prefix "
                        + id + ": " + prefix);
            }
        }
        // A combo's minimum phase selects the list it is checked against: 2 uses phase two, 3 and
        // 4 use the enraged list.
        for (Combo combo : combos) {
            if (!attacks(combo.phase).contains(combo.first)) {
                throw new IllegalArgumentException("Unsupported raid combo starter "
                        + id + ": " + combo.first);
            }
            for (TailedBeastRaidAttack follow : combo.follow) {
                if (!attacks(combo.phase).contains(follow)) {
                    throw new IllegalArgumentException("Unsupported raid combo follow-up "
                            + id + ": " + follow);
                }
            }
        }
        // Long roar always gets a plan; quick roar and wing fan get one only when some phase uses
        // them, so roarVisual returns null otherwise.
        roarPlans.put(TailedBeastRaidAttack.LONG_ROAR,
                createRoarVisual(TailedBeastRaidAttack.LONG_ROAR));
        for (TailedBeastRaidAttack action : Arrays.asList(
                TailedBeastRaidAttack.QUICK_ROAR, TailedBeastRaidAttack.WING_FAN)) {
            if (actions.contains(action)) {
                roarPlans.put(action, createRoarVisual(action));
            }
        }
    }

    private void validateClip(String clip) {
        // A clip counts as missing unless the rig has it and its duration is positive.
        if (!rig().hasClip(clip) || rig().duration(clip) <= 0.0) {
            throw new IllegalArgumentException("Missing native raid clip " + id + ": " + clip);
        }
    }

    private static List<TailedBeastRaidAttack> immutable(TailedBeastRaidAttack... actions) {
        // Cloning the varargs array keeps later changes by the caller out of the stored list.
        return Collections.unmodifiableList(Arrays.asList(actions.clone()));
    }

    @Override public String beastId() { return id; }

    @Override public String displayName() { return display; }

    public int tailNumber() { return tails; }

    @Override public double strengthMultiplier() {
        // Each tail above the first adds 10 percent compounded, e.g. 6 tails gives 1.1^5, about
        // 1.611.
        return Math.pow(1.1, tails - 1);
    }

    @Override public double maximumHealth() {
        // Rounded to a whole number, e.g. a configured 1000 at 6 tails gives 1611.
        return Math.round(TailedBeastRaidConfig.maximumHealth() * strengthMultiplier());
    }

    @Override public double arenaRadius() {
        return 128.0;
    }

    @Override public double movementSpeed() {
        return 0.36;
    }

    @Override public double[] phaseThresholds() { return new double[] {0.70, 0.40, 0.15}; }

    @Override public double damageScale(int phase) {
        // The phase is clamped to 1..4, so phase 0 or less uses 1.0 and phase 5 or more uses 1.20.
        return new double[] {1.0, 1.05, 1.10, 1.20}[Math.max(0, Math.min(3, phase - 1))];
    }

    @Override public List<TailedBeastRaidAttack> attacks(int phase) {
        // Phase 1 or below uses the first list, phase 2 the second, and any higher phase the
        // enraged list.
        return phase <= 1 ? first : phase == 2 ? second : enraged;
    }

    @Override public double attackPreference(TailedBeastRaidAttack attack) {
        return preferred.contains(attack) ? 2.0 : 1.0;
    }

    @Override public List<TailedBeastRaidAttack> comboFollowUps(int phase,
                                                                TailedBeastRaidAttack completed) {
        // The LinkedHashSet keeps the first position of each attack and drops repeats from
        // overlapping combos.
        LinkedHashSet<TailedBeastRaidAttack> result = new LinkedHashSet<>();
        // From the last phase onward, any completed rush may chain into a crossing rush, listed
        // ahead of combo follow-ups.
        if (phase >= phaseCount() && completed.rush()) {
            result.add(TailedBeastRaidAttack.CROSS_RUSH);
        }
        for (int i = combos.size() - 1; i >= 0; i--) {
            Combo combo = combos.get(i);
            // Only combos whose minimum phase is reached and whose starter matches apply, e.g. for
            // Saiken, completing DOUBLE_PUNCH in phase 4 yields [TAIL_WHIP] but in phase 2 yields
            // nothing.
            if (phase >= combo.phase && completed == combo.first) {
                result.addAll(combo.follow);
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(result));
    }

    @Override public TailedBeastRaidPressureGeometry pressureGeometry(
            TailedBeastRaidAttack attack) {
        return pressures.get(attack);
    }

    @Override public String walkClip() { return walk; }
    @Override public String runClip() { return run; }
    @Override public String jumpClip() { return jump; }
    @Override public String transitionClip() { return transition; }

    @Override public String clip(TailedBeastRaidAttack attack) {
        // A bound clip always wins; the switch only supplies fallbacks for attacks without a
        // binding.
        TailedBeastRaidNativeBinding binding = bindings.get(attack);
        if (binding != null) return binding.clip;
        switch (attack) {
            case STRAIGHT_RUSH, CROSS_RUSH: return runClip();
            case LEAP: return jumpClip();
            // Uses the rig's own quick roar clip when present, otherwise reuses the transition
            // clip.
            case QUICK_ROAR: return rig().hasClip("quick_roar")
                    ? "quick_roar" : transitionClip();
            case LONG_ROAR: return transitionClip();
            case BOMB, BARRAGE: return bombClip();
            case DEATH: return deathClip();
            default: return idleClip();
        }
    }

    @Override public int contactProfile(TailedBeastRaidAttack attack) {
        TailedBeastRaidNativeBinding binding = bindings.get(attack);
        // -1 marks an attack with no bound contact profile.
        return binding == null ? -1 : binding.contactIndex;
    }

    @Override public Map<String, AxisAlignedBB> contactSourceBounds(TailedBeastRaidAttack attack,
                                                                    int pulse,
                                                                    double nativeSeconds) {
        // Returns the unexpanded boxes by calling the interface default, which this class
        // overrides below to add ground expansion.
        return TailedBeastRaidProfile.super.contactBoneBounds(attack, pulse, nativeSeconds);
    }

    @Override public Map<String, AxisAlignedBB> contactBoneBounds(TailedBeastRaidAttack attack, int pulse,
                                                                  double nativeSeconds) {
        return expandContactBounds(attack, pulse,
                contactSourceBounds(attack, pulse, nativeSeconds));
    }

    @Override public Map<String, AxisAlignedBB> expandContactBounds(
            TailedBeastRaidAttack attack, int pulse, Map<String, AxisAlignedBB> sources) {
        return expandContactBounds(attack, pulse, sources, 0.0);
    }

    @Override public Map<String, AxisAlignedBB> expandContactBounds(
            TailedBeastRaidAttack attack, int pulse,
            Map<String, AxisAlignedBB> sources, double supportedGroundPlane) {
        // Unbound attacks get the source map back unchanged; bound ones get a new map in source
        // order where only distal bones are altered.
        TailedBeastRaidNativeBinding binding = bindings.get(attack);
        if (binding == null) return sources;
        Map<String, AxisAlignedBB> expanded = new LinkedHashMap<>();
        for (Map.Entry<String, AxisAlignedBB> entry : sources.entrySet()) {
            AxisAlignedBB box = entry.getValue();
            // Distal bones reach down to just below the supported ground plane.
            expanded.put(entry.getKey(), binding.distal(entry.getKey())
                    ? new AxisAlignedBB(box.field_72340_a,
                    Math.min(supportedGroundPlane - 2.0, box.field_72338_b),
                    box.field_72339_c, box.field_72336_d,
                    box.field_72337_e, box.field_72334_f) : box);
        }
        return expanded;
    }

    @Override public Map<String, AxisAlignedBB> rushContactSourceBounds(AnimalPose.Sample pose) {
        // Without distal prefixes the default rush contacts are used unchanged.
        if (rushDistalPrefixes.isEmpty()) {
            return TailedBeastRaidProfile.super.rushContactSourceBounds(pose);
        }
        // When physical contacts are retained, distal bones are added under a "rush_distal/" key
        // so they cannot overwrite default entries and can be told apart during expansion.
        Map<String, AxisAlignedBB> sources = retainPhysicalRushContacts
                ? new LinkedHashMap<>(TailedBeastRaidProfile.super.rushContactSourceBounds(pose))
                : new LinkedHashMap<>();
        for (Map.Entry<String, AxisAlignedBB> bone : rig().boneBounds(pose).entrySet()) {
            for (String prefix : rushDistalPrefixes) {
                if (bone.getKey().startsWith(prefix)) {
                    sources.put(
                            retainPhysicalRushContacts
                                    ? "rush_distal/" + bone.getKey() : bone.getKey(),
                            bone.getValue());
                    // The first matching prefix is enough, so each bone is added only once.
                    break;
                }
            }
        }
        return sources;
    }

    @Override public Map<String, AxisAlignedBB> expandRushContactBounds(
            Map<String, AxisAlignedBB> sources, double supportedGroundPlane) {
        if (rushDistalPrefixes.isEmpty()) {
            return sources;
        }
        Map<String, AxisAlignedBB> expanded = new LinkedHashMap<>();
        for (Map.Entry<String, AxisAlignedBB> bone : sources.entrySet()) {
            AxisAlignedBB box = bone.getValue();
            // Retained physical boxes keep their shape; every distal box, and every box when
            // nothing is retained, has its minimum Y lowered to at most two below the ground
            // plane.
            expanded.put(bone.getKey(), retainPhysicalRushContacts
                    && !bone.getKey().startsWith("rush_distal/")
                    ? box : new AxisAlignedBB(box.field_72340_a,
                    Math.min(box.field_72338_b, supportedGroundPlane - 2.0),
                    box.field_72339_c, box.field_72336_d,
                    box.field_72337_e, box.field_72334_f));
        }
        return expanded;
    }

    @Override public double attackFacingOffset(TailedBeastRaidAttack attack) {
        // Tail whip is aimed with the beast facing away from the target.
        return attack == TailedBeastRaidAttack.TAIL_WHIP ? 180 : 0;
    }

    @Override public double maximumTargetHeight(TailedBeastRaidAttack attack) {
        // Bombs have no height limit; other attacks reach eight blocks above the scaled body
        // height.
        return attack.bomb() ? Double.POSITIVE_INFINITY
                : rig().bodyHeight() * rig().scale() + 8.0;
    }

    @Override public String attackFamily(TailedBeastRaidAttack attack) {
        return switch (attack) {
            case STRAIGHT_RUSH, CROSS_RUSH -> "rush";
            case LEAP, BODY_SLAM -> "slam";
            case QUICK_ROAR, LONG_ROAR, WING_FAN -> "pressure";
            case BOMB, BARRAGE -> "bomb";
            case CLAW_LEFT, CLAW_RIGHT, SWEEP, DOUBLE_PUNCH -> "punch";
            case BITE -> "bite";
            case TAIL_WHIP -> "tail";
            default -> TailedBeastRaidProfile.super.attackFamily(attack);
        };
    }

    @Override public String attackDisplayName(TailedBeastRaidAttack attack) {
        return switch (attack) {
            case STRAIGHT_RUSH -> "Charging Rush";
            case CROSS_RUSH -> "Crossing Rush";
            case LEAP -> "Leaping Impact";
            // The name follows the clip actually chosen, so a quick roar played with "open_mouth"
            // is shown as mouth pressure.
            case QUICK_ROAR -> "open_mouth".equals(clip(attack))
                    ? "Mouth Pressure" : "Roar";
            case LONG_ROAR -> "Roar";
            case BOMB, BARRAGE -> "Tailed Beast Bomb";
            case CLAW_LEFT -> "Punch";
            case CLAW_RIGHT, SWEEP -> "Swipe";
            case DOUBLE_PUNCH -> "Double Punch";
            case BITE -> "Bite";
            case BODY_SLAM -> "Ground Slam";
            case WING_FAN -> "Wing Fan";
            case TAIL_WHIP -> "Tail Sweep";
            default -> TailedBeastRaidProfile.super.attackDisplayName(attack);
        };
    }

    @Override public int warningTicks(TailedBeastRaidAttack attack) {
        return switch (attack) {
            case STRAIGHT_RUSH, CROSS_RUSH -> 30;
            case LEAP, BODY_SLAM -> 36;
            // The long roar warning lasts as long as its clip.
            case LONG_ROAR -> nativeDurationTicks(attack);
            case BOMB, BARRAGE -> 80;
            case DEATH, NONE -> 0;
            case TAIL_WHIP -> 24;
            default -> 20;
        };
    }

    @Override public int recoveryTicks(TailedBeastRaidAttack attack) {
        return switch (attack) {
            case STRAIGHT_RUSH, CROSS_RUSH -> 60;
            case LEAP, LONG_ROAR, BOMB, BODY_SLAM -> 80;
            case BARRAGE -> 80;
            case DOUBLE_PUNCH, TAIL_WHIP -> 50;
            case NONE -> 0;
            default -> 40;
        };
    }

    @Override public float attackDamage(TailedBeastRaidAttack attack) {
        return switch (attack) {
            case STRAIGHT_RUSH, CROSS_RUSH -> 240f;
            case LEAP -> 300f;
            case QUICK_ROAR -> 80f;
            case BOMB, BARRAGE -> 400f;
            case CLAW_LEFT, BITE -> 140f;
            case CLAW_RIGHT, SWEEP, WING_FAN -> 160f;
            case DOUBLE_PUNCH -> 110f;
            case BODY_SLAM -> 320f;
            case TAIL_WHIP -> 150f;
            default -> 0f;
        };
    }

    @Override public String phaseDisplayName(int phase) {
        // Uses the same 1..4 phase clamp as damageScale.
        return new String[] {
                "Territorial", "Relentless", "Enraged", "Desperate"
        }[Math.max(0, Math.min(3, phase - 1))];
    }

    @Override public int approachDowntimeTicks(int phase) {
        // Downtime shrinks each phase, from 6 ticks to none in phase 4 and above.
        return new int[] {6, 4, 2, 0}[Math.max(0, Math.min(3, phase - 1))];
    }

    @Override public int attackCooldownTicks(TailedBeastRaidAttack attack) { return 60; }

    @Override public TailedBeastRaidRoarVisualPlan roarVisual(TailedBeastRaidAttack attack) {
        return roarPlans.get(attack);
    }

    private TailedBeastRaidRoarVisualPlan createRoarVisual(TailedBeastRaidAttack attack) {
        // Lowest mouth height over 65 evenly spaced samples of the clip.
        double mouthHeight = Double.POSITIVE_INFINITY;
        for (int step = 0; step <= 64; step++) {
            mouthHeight = Math.min(mouthHeight, rig().mouth(rig().sample(clip(attack),
                    rig().duration(clip(attack)) * step / 64.0)).field_72448_b
                    * rig().scale());
        }
        // A higher mouth gives less reach, e.g. a scaled mouth height of 10 gives 17.05, while 15
        // or more gives the floor of 3.0.
        double upwardReach = Math.max(3.0,
                47.05 - 3.0 * mouthHeight);
        // The visual ends a few ticks before the clip, with at least 5 ticks, e.g. a 40-tick long
        // roar gives 36 and a 40-tick quick roar 37.
        return new TailedBeastRaidRoarVisualPlan(4.0,
                Math.max(5, nativeDurationTicks(attack)
                        - (attack == TailedBeastRaidAttack.LONG_ROAR ? 4 : 3)),
                20.0, attack == TailedBeastRaidAttack.LONG_ROAR ? 14.0 : 11.0,
                0.62f, 0.35, upwardReach, 45.0);
    }

    /**
     * Holds one combo as registered: the minimum phase, the starting attack and the ordered
     * follow-ups.
     */
    private static final class Combo {
        final int phase;
        final TailedBeastRaidAttack first;
        final List<TailedBeastRaidAttack> follow;

        Combo(int phase, TailedBeastRaidAttack first, List<TailedBeastRaidAttack> follow) {
            this.phase = phase;
            this.first = first;
            this.follow = follow;
        }
    }
}
