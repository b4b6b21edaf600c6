package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.fight.HelperSyncService;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightScript;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightScriptRegistry;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSpec;
import net.mcreator.iceeramen.systems.missions.fight.StoryPowerCurve;
import net.mcreator.iceeramen.systems.missions.fight.StoryPowerService;
import net.mcreator.iceeramen.systems.missions.fight.StoryScalingPolicy;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * The power card for a story mission: {@link #line()} and
 * {@link #shortLine()} as plain text, {@link #chat()} as a colored chat
 * message, and {@link #toNbt()} for anything that renders its own.
 *
 * <p>The numbers come from the same {@link StoryScalingPolicy} calls used to
 * scale the mission's fights.
 */
public final class StoryMissionCard {

    /** Shown when the hardest fight is labeled deadly. */
    public static final String DEADLY_HINT =
            "Consider growing stronger first: Duties, Village Records or clan missions.";

    /** The most fights a card lists. */
    public static final int MAX_FIGHTS = 6;

    public final String mission;

    /** The highest fight power at the chosen mode. */
    public final int recommendedPower;
    /** The same recommendation in Shinobi terms. */
    public final int baseRecommendedPower;
    public final int yourPower;
    public final int level;
    public final int kitBonus;

    /** The hardest fight's label. Null when the mission has no combat. */
    @Nullable
    public final StoryScalingPolicy.Label label;
    /** The hardest fight's effective power, what the player is up against. */
    public final double enemyPower;
    /** The elite tier it scaled to, 0 for none. */
    public final int eliteTier;
    public final boolean wall;
    public final boolean combat;

    public final StoryScalingPolicy.Mode mode;
    /** Party headcount the scaling assumed. */
    public final int team;
    public final boolean helpersSynced;

    /** Every resolvable boss fight, in step order. */
    public final List<Fight> fights;

    /** One fight's worth of the card. */
    public static final class Fight {
        public final String character;
        public final String name;
        public final String variant;
        public final int cr;
        /** {@link #cr} in card units for the fight's mode. */
        public final int power;
        /** A fixed arena: those enemies are never tuned down. */
        public final boolean wall;
        /** Effective enemy power after {@link StoryScalingPolicy}. */
        public final double enemyPower;
        public final StoryScalingPolicy.Label label;
        public final int eliteTier;

        /**
         * Uses the authored CR as the card power too, so power equals cr with no mode conversion.
         */
        Fight(String character, String name, String variant, int authored, boolean wall,
                double enemyPower, StoryScalingPolicy.Label label, int eliteTier) {
                    this(character, name, variant, authored, authored, wall, enemyPower, label, eliteTier);
                }

        Fight(String character, String name, String variant, int authored, int power, boolean wall,
                double enemyPower, StoryScalingPolicy.Label label, int eliteTier) {
                    this.character = character;
                    this.name = name;
                    this.variant = variant;
                    this.cr = authored;
                    this.power = power;
                    this.wall = wall;
                    this.enemyPower = enemyPower;
                    this.label = label;
                    this.eliteTier = eliteTier;
                }
    }

    StoryMissionCard(String mission, int rec, int base, int power, int level, int kitBonus,
            @Nullable StoryScalingPolicy.Label label, double enemyPower, int eliteTier, boolean wall,
            boolean combat, StoryScalingPolicy.Mode mode, int team, boolean helpersSynced, List<Fight> fights) {
        this.mission = mission;
        this.recommendedPower = rec;
        this.baseRecommendedPower = base;
        this.yourPower = power;
        this.level = level;
        this.kitBonus = kitBonus;
        this.label = label;
        this.enemyPower = enemyPower;
        this.eliteTier = eliteTier;
        this.wall = wall;
        this.combat = combat;
        this.mode = mode;
        this.team = team;
        this.helpersSynced = helpersSynced;
        this.fights = Collections.unmodifiableList(fights);
    }

    /**
     * A mission's team: the owner plus nearby teammates, and whether any
     * teammate's power would be synced to the owner's.
     */
    public static final class Team {
        final int size;
        final boolean helpersSynced;

        Team(int size, boolean helpersSynced) {
            this.size = size;
            this.helpersSynced = helpersSynced;
        }

        /**
         * The team size is always at least 1, since the owner is counted. StoryTeam caps teammates
         * at 3, so the size is at most 4.
         */
        static Team of(ServerPlayerEntity owner) {
            java.util.List<ServerPlayerEntity> mates = StoryTeam.members(owner);
            int ownerPower = StoryPowerService.effectivePower(owner);
            boolean synced = false;
            // A single teammate whose power would be synced is enough to set the flag. The loop
            // keeps going but the result cannot change back.
            for (ServerPlayerEntity mate : mates) {
                if (StoryScalingPolicy.sync(StoryPowerService.effectivePower(mate), ownerPower) != null) {
                    synced = true;
                }
            }
            return new Team(1 + mates.size(), synced);
        }
    }

    /** The card for what the player would fight if they started now. */
    public static StoryMissionCard of(ServerPlayerEntity player, ChronicleMission mission) {
        // Power and team are read once here; the two-argument-plus overload lets a caller score
        // the card for a power or team other than the live ones.
        return of(player, mission, StoryPowerService.compute(player), Team.of(player));
    }

    /** The card for a given power and team. */
    static StoryMissionCard of(ServerPlayerEntity player, ChronicleMission mission,
            StoryPowerService.Power power, Team team) {
        // This is the mission-wide mode. A boss step with its own mode overrides it for that fight
        // only.
        StoryScalingPolicy.Mode mode = StoryDifficulty.chosen(player, mission.id);
        int ep = power.effectivePower();

        List<Fight> fights = new ArrayList<>();
        boolean combat = false;
        // The loop uses continue rather than break at MAX_FIGHTS. Steps after the cap can still
        // mark the mission as combat.
        for (ChronicleMission.Step step : mission.steps) {
            if (step.type == ChronicleMission.StepType.ELIMINATE
                    || (step.type == ChronicleMission.StepType.ESCORT && step.ambush != null)) {
                combat = true;
            }
            // Boss steps without a fight script and fights that fail to resolve add nothing to the
            // list and do not set combat.
            if (step.type != ChronicleMission.StepType.BOSS || step.fight == null
                    || fights.size() >= MAX_FIGHTS) {
                continue;
            }
            NpcFightSpec spec = resolve(mission, step);
            if (spec == null) {
                continue;
            }
            combat = true;
            StoryScalingPolicy.Mode fightMode = step.mode != null
                    ? StoryScalingPolicy.Mode.parseOrDefault(step.mode) : mode;
            StoryScalingPolicy.Result result = StoryScalingPolicy.scale(
                    ep, spec.challenge(), new StoryScalingPolicy.Team(team.size, 0), fightMode);
            int authored = spec.effectiveCr();
            // enemyPower and label use the scaled threat. power uses the authored CR, so a fight
            // can read as easier or harder than its recommendation.
            double scaled = StoryScalingPolicy.cardPower(result.enemyPower, fightMode);
            fights.add(new Fight(spec.character, spec.name != null ? spec.name : spec.character,
                    spec.variant, authored, (int) Math.round(
                            StoryScalingPolicy.cardPower(authored, fightMode)),
                    spec.challenge().isWall(), scaled, StoryScalingPolicy.label(ep, scaled),
                    result.eliteTier));
        }

        return build(mission.id, mission.level, ep, power.level, power.kitBonus, combat, mode,
                team.size, team.helpersSynced, fights);
    }

    /** When the mission has no resolvable boss fight, the curve or the
     *  authored level carries the recommendation instead. */
    static StoryMissionCard build(String id, int authoredLevel, int ep, int level, int kitBonus, boolean combat,
            StoryScalingPolicy.Mode mode, int team, boolean helpersSynced, List<Fight> fights) {

        // "Hardest" is the biggest scaled threat, the larger authored CR
        // breaking ties.
        @Nullable Fight hardest = null;
        // On a full tie the earlier fight stays hardest, because both comparisons are strict.
        for (Fight f : fights) {
            if (hardest == null
                    || f.enemyPower - ep > hardest.enemyPower - ep
                    || (f.enemyPower == hardest.enemyPower && f.cr > hardest.cr)) {
                hardest = f;
            }
        }

        int recommended;
        int base;
        @Nullable StoryScalingPolicy.Label label;
        double enemyPower;
        int eliteTier;
        boolean wall;

        if (hardest != null) {
            int worst = 0;
            int worstCr = 0;
            // The worst power and the worst CR can come from different fights, and neither has to
            // be the hardest fight. For example, with powers 55 and 40, recommended is 55 even
            // when the 40 fight scales to the bigger threat.
            for (Fight f : fights) {
                worst = Math.max(worst, f.power);
                worstCr = Math.max(worstCr, f.cr);
            }
            // The recommendation is the highest authored power; the label and
            // enemy power come from the hardest scaled fight.
            recommended = worst;
            base = worstCr;
            label = hardest.label;
            enemyPower = hardest.enemyPower;
            eliteTier = hardest.eliteTier;
            wall = false;
            // The card counts as a wall if any listed fight is one.
            for (Fight f : fights) {
                wall |= f.wall;
            }
        } else {
            // No resolvable boss fight: the shared curve or the mission's own
            // level carries the recommendation.
            int curve = StoryPowerCurve.expected(id);
            // A curve value of 0 or below means there is no entry. An authored level below 1 still
            // gives a base of 1.
            base = curve > 0 ? curve : Math.max(1, authoredLevel);
            // Missions without combat show the base unconverted, since there is no fight mode to
            // express it in.
            recommended = combat
                    ? (int) Math.round(StoryScalingPolicy.cardPower(base, mode)) : base;
            // Combat without a boss fight: scale the curve's challenge so the
            // label reflects it.
            if (combat && curve > 0) {
                StoryScalingPolicy.Result r = StoryScalingPolicy.scale(
                        ep, StoryScalingPolicy.Challenge.of(curve),
                        new StoryScalingPolicy.Team(Math.max(1, team), 0), mode);
                enemyPower = StoryScalingPolicy.cardPower(r.enemyPower, mode);
                label = StoryScalingPolicy.label(ep, enemyPower);
            } else if (combat) {
                // No curve entry: the enemy is taken to match the player.
                enemyPower = StoryScalingPolicy.cardPower(ep, mode);
                label = StoryScalingPolicy.label(ep, enemyPower);
            } else {
                label = null;
                enemyPower = 0;
            }
            eliteTier = 0;
            wall = false;
        }

        // A null mode is stored as SHINOBI so that chat() and toNbt() can always call mode
        // methods.
        return new StoryMissionCard(id, recommended, base, ep, level, kitBonus, label, enemyPower,
                eliteTier, wall, combat, mode == null ? StoryScalingPolicy.Mode.SHINOBI : mode,
                Math.max(1, team), helpersSynced, fights);
    }

    /** Null when the step names no registered script or its variant fails
     *  to resolve. */
    @Nullable
    static NpcFightSpec resolve(ChronicleMission mission, ChronicleMission.Step step) {
        net.mcreator.iceeramen.systems.missions.fight.NpcFightScript script =
                NpcFightScriptRegistry.find(step.fight);
        if (script == null) {
            return null;
        }
        // An explicit step variant wins. Otherwise the mission id is used when the script lists it
        // as a variant, and the script's default applies when it does not.
        @Nullable String variant = step.variant != null ? step.variant
                : (script.getVariantIds().contains(mission.id) ? mission.id : null);
        // A variant that throws drops this fight from the card rather than failing the whole card.
        try {
            return script.resolve(variant);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- presentation -----------------------------------------------------

    /** The full power line. */
    public String line() {
        // Missions without combat have no label, so the line ends at the player's power.
        return "Recommended power " + recommendedPower + " · Your power " + yourPower
                + (label == null ? "" : " · " + label.displayName);
    }

    /** A compact form of {@link #line()}. */
    public String shortLine() {
        return "Rec. " + recommendedPower + " · You " + yourPower
                + (label == null ? "" : " · " + label.displayName);
    }

    /** The standard warning, null below Deadly. */
    @Nullable
    public String hint() {
        return label == StoryScalingPolicy.Label.DEADLY ? DEADLY_HINT : null;
    }

    /** For chat: the line plus mode, wall, team and sync notes and any
     *  warning, colored by label. */
    public IFormattableTextComponent chat() {
        IFormattableTextComponent out = new StringTextComponent(
                "Recommended power " + recommendedPower + " · Your power " + yourPower)
                        .func_240699_a_(TextFormatting.GRAY);
        if (label != null) {
            out.func_230529_a_(new StringTextComponent(" · ")
                    .func_240699_a_(TextFormatting.GRAY));
            out.func_230529_a_(new StringTextComponent(label.displayName)
                    .func_240699_a_(color(label)));
        }
        List<String> notes = new ArrayList<>();
        if (mode != StoryScalingPolicy.Mode.SHINOBI) {
            // The Shinobi figure is shown only when the mode actually changed the recommendation.
            notes.add(mode.displayName() + " mode"
                    + (baseRecommendedPower != recommendedPower
                            ? ": " + baseRecommendedPower + " on Shinobi" : ""));
        }
        if (wall) {
            notes.add("a wall: enemies never scale down");
        }
        if (team > 1) {
            notes.add("team of " + team);
        }
        if (helpersSynced) {
            notes.add("helpers will be synced");
        }
        if (!notes.isEmpty()) {
            out.func_230529_a_(new StringTextComponent(" (" + String.join(", ", notes) + ")")
                    .func_240699_a_(TextFormatting.DARK_GRAY));
        }
        String warning = hint();
        if (warning != null) {
            out.func_230529_a_(new StringTextComponent(" " + warning)
                    .func_240699_a_(TextFormatting.RED));
        }
        return out;
    }

    /** Green, then yellow, gold, red: the card's color scale. */
    public static TextFormatting color(StoryScalingPolicy.Label label) {
        // The default branch covers DEADLY and any label added later, so those show red.
        switch (label) {
            case EASY:
                return TextFormatting.GREEN;
            case FAIR:
                return TextFormatting.YELLOW;
            case HARD:
                return TextFormatting.GOLD;
            default:
                return TextFormatting.RED;
        }
    }

    // ---- NBT --------------------------------------------------------------

    public CompoundNBT toNbt() {
        CompoundNBT tag = new CompoundNBT();
        tag.func_74778_a("mission", mission);
        tag.func_74768_a("recommended", recommendedPower);
        tag.func_74768_a("recommended_base", baseRecommendedPower);
        tag.func_74768_a("power", yourPower);
        tag.func_74768_a("level", level);
        tag.func_74768_a("kit_bonus", kitBonus);
        tag.func_74757_a("combat", combat);
        // The label, label_name, color and enemy_power keys appear only for combat missions.
        // Readers must treat their absence as no combat.
        if (label != null) {
            tag.func_74778_a("label", label.name());
            tag.func_74778_a("label_name", label.displayName);
            tag.func_74778_a("color", label.color);
            // Enemy power is rounded to an int here; the card itself keeps the double.
            tag.func_74768_a("enemy_power", (int) Math.round(enemyPower));
        }
        tag.func_74768_a("elite", eliteTier);
        tag.func_74757_a("wall", wall);
        tag.func_74778_a("mode", mode.name());
        tag.func_74778_a("mode_name", mode.displayName());
        tag.func_74768_a("team", team);
        tag.func_74757_a("helpers_synced", helpersSynced);
        // The prebuilt line() is stored so renderers can show it without rebuilding the text.
        tag.func_74778_a("line", line());
        String warning = hint();
        // The hint key is present only at Deadly.
        if (warning != null) {
            tag.func_74778_a("hint", warning);
        }
        ListNBT list = new ListNBT();
        for (Fight f : fights) {
            CompoundNBT fTag = new CompoundNBT();
            fTag.func_74778_a("character", f.character);
            fTag.func_74778_a("name", f.name);
            fTag.func_74778_a("variant", f.variant);
            fTag.func_74768_a("cr", f.cr);
            fTag.func_74768_a("power", f.power);
            fTag.func_74757_a("wall", f.wall);
            fTag.func_74768_a("enemy_power", (int) Math.round(f.enemyPower));
            fTag.func_74778_a("label", f.label.name());
            fTag.func_74768_a("elite", f.eliteTier);
            list.add(fTag);
        }
        tag.func_218657_a("fights", list);
        return tag;
    }

    /** The player's side of the card. */
    public static CompoundNBT powerNbt(StoryPowerService.Power power) {
        CompoundNBT out = new CompoundNBT();
        out.func_74768_a("effective", power.effectivePower());
        out.func_74768_a("level", power.level);
        out.func_74768_a("kit_bonus", power.kitBonus);
        // The 25 is written as a fixed value, not read from power.
        out.func_74768_a("kit_cap", 25);
        CompoundNBT parts = new CompoundNBT();
        // Each power part becomes an int under its own name, so part names must be unique keys.
        for (Map.Entry<String, Integer> e : power.parts.entrySet()) {
            parts.func_74768_a(e.getKey(), e.getValue());
        }
        out.func_218657_a("parts", parts);
        return out;
    }

    /**
     * The helper-sync block for a helper, or null when they are not synced.
     */
    @Nullable
    public static CompoundNBT syncNbt(ServerPlayerEntity helper) {
        HelperSyncService.State state = HelperSyncService.status(helper.func_110124_au());
        // A null state means the helper is not synced, and the caller gets no block.
        if (state == null) {
            return null;
        }
        CompoundNBT out = new CompoundNBT();
        out.func_74778_a("owner", state.ownerName);
        out.func_74768_a("owner_power", state.ownerPower);
        out.func_74768_a("your_power", state.helperPower);
        out.func_74768_a("synced_to", state.sync.targetPower);
        // The scales are narrowed from double to float for storage.
        out.func_74776_a("health_scale", (float) state.sync.healthScale);
        out.func_74776_a("damage_scale", (float) state.sync.damageScale);
        out.func_74778_a("line", state.label());
        return out;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the format independent of the server's default locale.
        return String.format(java.util.Locale.ROOT, "%s: %s%s", mission, line(),
                fights.isEmpty() ? "" : " " + fights.size() + " fight(s)");
    }
}
