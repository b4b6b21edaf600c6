package net.mcreator.iceeramen.systems.progression;
import net.mcreator.iceeramen.systems.jutsu.HyugaNejiMoves;
import net.mcreator.iceeramen.systems.jutsu.LeeClanMath;
import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsuMath;
import net.mcreator.iceeramen.systems.jutsu.TayuyaClanMath;
import net.mcreator.iceeramen.systems.jutsu.TentenTwinRisingDragonsMath;

/**
 * Holds the detail rows shown for each jutsu id. Most figures are typed in as literals, so nothing
 * here ties them to the values the jutsu itself uses. Some are read from the clan math classes
 * (Tayuya melodies, Tenten's landing tick, Neji's strike ticks, Lee's JP costs, punch intervals
 * and gates), and those follow their source.
 */
public final class JutsuAbilityDetailRegistry {

    /**
     * One immutable label, value and colour-key triple. The keys used in this file are control,
     * cost, time, damage, range, defense and warning.
     */
    public static final class DetailRow {

        private final String label;
        private final String value;
        private final String colorKey;

        /**
         * The constructor is private, so rows can only be built from inside the registry. Null
         * label and value become empty strings, and a null or empty colour key becomes "neutral",
         * so no getter ever returns null.
         */
        private DetailRow(String label, String value, String colorKey) {
            this.label = label == null ? "" : label;
            this.value = value == null ? "" : value;
            this.colorKey = colorKey == null || colorKey.isEmpty() ? "neutral" : colorKey;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public String getColorKey() {
            return colorKey;
        }
    }

    /**
     * The id comes from the melody kind, and the JP cost and cooldown are read from the Tayuya
     * classes rather than written in. Every melody therefore shares one row layout and differs
     * only in summary and special text.
     */
    private static void registerTayuyaMelody(TayuyaClanMath.DokiKind kind, String summary, String special) {
        String id = kind.melodyId;
        register(id, summary,
                row("Acquisition", TayuyaClanProgression.jpCost(id) + " JP in the Tayuya clan tree", "control"),
                row("Cost", requirementCost(id), "cost"),
                row("Cooldown", scalableCooldown(id, TayuyaClanMath.melodyCooldownTicks(kind)), "time"),
                row("Special", special, "damage"),
                row("Needs", "Summoning: Doki out", "warning"));
    }

    /**
     * The id string is repeated in register, requirementCost and scalableCooldown, and all three
     * must match for the rows to describe the same jutsu.
     */
    private static void registerKurenaiDetails() {
        register("kurenai_false_surroundings",
                "Cast an illusion on the enemy in your sight: their surroundings drift and shift, then they stand rooted and silenced, lost in a world that is not there.",
                row("Acquisition", "2 JP in the Kurenai clan tree", "control"),
                row("Cost", requirementCost("kurenai_false_surroundings"), "cost"),
                row("Cooldown", scalableCooldown("kurenai_false_surroundings", 400), "time"),
                row("Range", blocks(20.0) + ", in sight; works on players, NPCs and mobs",
                        "range"),
                row("Tell", "Their colours drift for " + seconds(20)
                        + " before it takes hold; getting " + blocks(28.0)
                        + " away first escapes it", "warning"),
                row("Illusion", seconds(50)
                        + " root and silence, x0.6-1.4 by the Genjutsu contest", "control"),
                row("Damage", "None: it is only an illusion", "warning"),
                row("Release", "Players break it with Release: "
                        + "1 W/A/S/D press against an equal Genjutsu, up to "
                        + "4 as yours pulls ahead; Byakugan and Sharingan need half",
                        "warning"));
        // The Release row's press counts (2 up to 6) are plain text. They are separate from the 1
        // up to 4 written for False Surroundings, so changing one leaves the other as it is.
        register("kurenai_tree_binding_death",
                "Kurenai's own genjutsu: a tree grows around the enemy in your sight and binds them while you dissolve in petals, then you step out of the trunk behind them and strike.",
                row("Acquisition", "3 JP in the Kurenai clan tree, after False Surroundings", "control"),
                row("Cost", requirementCost("kurenai_tree_binding_death"), "cost"),
                row("Cooldown", scalableCooldown("kurenai_tree_binding_death", 560), "time"),
                row("Range", blocks(16.0)
                        + ", in sight; works on players, NPCs and mobs", "range"),
                row("Bind", seconds(64)
                        + " full bind, x0.6-1.4 by the Genjutsu contest", "control"),
                row("Vanish", "You are hidden in petals and your other jutsu wait until you step out", "control"),
                row("Strike", damage(13.0F) + " genjutsu damage from behind after "
                        + seconds(40)
                        + ", x0.6-1.4 by the Genjutsu contest; ends the bind", "damage"),
                row("Release", "Players break it with Release before you arrive: "
                        + "2 W/A/S/D presses against an equal "
                        + "Genjutsu, up to 6"
                        + " as yours pulls ahead (Byakugan and Sharingan need half): no strike, you "
                        + "reappear where you stood. A hit from anyone else also breaks it", "warning"),
                row("Interrupted By", "Silence, stun, death or leaving: the bind ends with no strike", "warning"));
    }

    /**
     * Both ids are held in locals so that register, requirementCost and scalableCooldown always
     * see the same string.
     */
    private static void registerTentenDetails() {
        String scroll = "tenten_weapon_scroll";
        String dragons = "tenten_twin_rising_dragons";
        // The damage total is hand-summed, so it must be updated with the per-weapon figures. The
        // 7 weapons are 3 kunai and 4 shuriken: 3 x 8 + 4 x 5 = 24 + 20 = 44.
        register(scroll, "Unroll a summoning scroll in front of you and stream a fan of kunai and shuriken "
                        + "out of the paper at the enemy in your sight.",
                row("Acquisition", "2 JP in the Tenten clan tree", "control"),
                row("Cost", requirementCost(scroll), "cost"),
                row("Cooldown", scalableCooldown(scroll, 200), "time"),
                row("Volley", "7 weapons, one every " + seconds(3)
                        + " after a " + seconds(8) + " unroll", "time"),
                row("Damage", damage(8.0F) + " per kunai (3), "
                        + damage(5.0F) + " per shuriken (4); "
                        + damage(44.0F) + " if all land", "damage"),
                row("Targeting", "Weak homing on the enemy under your crosshair within "
                        + blocks(22.0)
                        + "; with no target the fan flies straight down your look", "range"),
                row("Counter", "Sidesteps beat the last stretch; wind (Vacuum Wave) turns the weapons "
                        + "back at you", "warning"));
        // Again hand-summed. The ten weapons are 4 kunai and 6 shuriken: 4 x 8 + 6 x 5 = 32 + 30 =
        // 62. The leap time is read from TentenTwinRisingDragonsMath.landTick(), so only that row
        // follows the move's timing.
        register(dragons, "Two scrolls spiral up around you; you leap between them to the top and rain ten "
                        + "weapons down on your target, then drop back down.",
                row("Acquisition", "3 JP in the Tenten clan tree, after Weapon Summoning", "control"),
                row("Cost", requirementCost(dragons), "cost"),
                row("Cooldown", scalableCooldown(dragons, 600), "time"),
                row("Damage", damage(8.0F) + " per kunai (4), "
                        + damage(5.0F) + " per shuriken (6); "
                        + damage(62.0F) + " if all land", "damage"),
                row("Targeting", "The enemy under your crosshair within " + blocks(20.0)
                        + ", else the spot you look at; the weapons scatter round it", "range"),
                row("Leap", blocks(5.0) + " up and back down in "
                        + seconds(TentenTwinRisingDragonsMath.landTick()) + "; needs open sky above you; "
                        + "no fall damage", "time"),
                row("Commit", "Your other jutsu wait until you land; a stun, root or silence drops you "
                        + "safely", "warning"));
    }

    /**
     * The palm damage total is hand-summed. The five volleys (2, 4, 8, 16, 32 palms) each carry 4,
     * plus 40 for the 64th: 5 x 4 + 40 = 60. The hold duration is read from
     * HyugaNejiMoves.STRIKE_TICKS.
     */
    private static void registerHyugaGentleFistDetails() {
        String heaven = "hyuga_revolving_heaven";
        String palms = "hyuga_sixty_four_palms";
        register(heaven, "Spin and release chakra from every tenketsu: a whirling dome that nothing passes, "
                        + "turning projectiles back and throwing everyone around you away.",
                row("Acquisition", "3 JP in the Hyuga clan tree, after Air Palm", "control"),
                row("Cost", requirementCost(heaven), "cost"),
                row("Cooldown", scalableCooldown(heaven, 480), "time"),
                row("Defense", seconds(24)
                        + " spin: you take no damage and projectiles that reach the dome are turned back",
                        "defense"),
                row("Area", blocks(3.0) + " radius dome around you", "range"),
                row("Damage", damage(10.0F) + " base to each enemy inside, once a spin",
                        "damage"),
                row("Knockback", "Throws everyone inside about six blocks out", "control"));
        register(palms, "Drop into the Gentle Fist stance as the eight trigrams draw on the ground; whoever is "
                        + "still inside is held for two, four, eight, sixteen, thirty-two palms and the sixty-fourth.",
                row("Acquisition", "4 JP in the Hyuga clan tree, after Revolving Heaven", "control"),
                row("Cost", requirementCost(palms), "cost"),
                row("Cooldown", scalableCooldown(palms, 600), "time"),
                row("Targeting", "The enemy under your crosshair within " + blocks(4.0), "range"),
                row("Tell", "The trigram field (" + blocks(4.0) + " radius) draws for "
                        + seconds(16) + "; stepping out of it in time escapes and leaves you open", "warning"),
                row("Damage", "5 volleys of " + damage(4.0F)
                        + " + " + damage(40.0F) + " for the 64 = "
                        + damage(60.0F) + " base", "damage"),
                row("Control", seconds(HyugaNejiMoves.STRIKE_TICKS) + " full hold while the palms land", "control"),
                row("Sealed", "After all 64 their chakra charge is blocked for "
                        + seconds(120), "control"),
                row("Commit", "Your other jutsu wait until the palms end; a stun, root or silence on you stops them", "warning"));
    }

    /**
     * Five ids are kept in locals for the same reason as Tenten's. The soldier pill and the Beast
     * Human Clone list Akamaru's summon state under "Requires", so those texts assume the summon
     * jutsu registered first in this method.
     */
    private static void registerInuzukaDetails() {
        String summon = "inuzuka_clan_summon_akamaru";
        String pill = "inuzuka_clan_akamaru_soldier_pill";
        String clone = "inuzuka_clan_beast_human_clone";
        String fang = "inuzuka_clan_fang_over_fang";
        String legs = "inuzuka_clan_four_legs";
        register(summon, "Call your ninken partner Akamaru: the pup appears in a puff of smoke and rides on "
                        + "your head. Press again to send him home.",
                row("Acquisition", "2 JP in the Inuzuka clan tree", "control"),
                row("Cost", requirementCost(summon) + " to call him; sending him home is free", "cost"),
                row("Cooldown", scalableCooldown(summon, 100), "time"),
                row("Riding", "Sits on your head and follows you everywhere; while riding he never fights "
                        + "and can't be hit", "defense"),
                row("Scent", "While he is with you: enemies within " + blocks(50.0)
                        + " carry a scent marker only you see, through walls, smoke and mist, invisible or "
                        + "concealed ones too (the marker only; their body stays hidden)", "control"),
                row("Warning", "He barks when an enemy closes in behind you or a projectile or jutsu flies "
                        + "at you (at most every " + seconds(40) + ")", "control"),
                row("Pace", percentBonus(0.1) + " movement speed while he is "
                        + "with you (multiplies with Four Legs)", "control"),
                row("Leaves", "When you die, log out or lose the clan (he follows you through dimensions)", "warning"),
                row("Beaten", "If enraged Akamaru is beaten he goes home and can't be called for "
                        + seconds(1200), "warning"));
        register(pill, "Toss Akamaru a soldier pill: he barks, hops down, catches it, his coat turns red "
                        + "and he fights beside you, going for what you are fighting.",
                row("Acquisition", "2 JP in the Inuzuka clan tree", "control"),
                row("Cost", requirementCost(pill), "cost"),
                row("Cooldown", scalableCooldown(pill, 900), "time"),
                row("Requires", "Akamaru summoned and riding on your head", "warning"),
                row("Enraged", seconds(400) + " with "
                        + damage(60.0F) + " HP, then he runs back onto your head", "time"),
                row("Damage", damage(6.0F) + " base per bite, one bite every "
                        + seconds(20), "damage"),
                row("Targeting", "Whoever hits you, what you strike, whoever hits him; never you or your allies", "control"));
        register(clone, "Akamaru transforms into a copy of you that fights at your side, then poofs back into the pup.",
                row("Acquisition", "3 JP in the Inuzuka clan tree", "control"),
                row("Cost", requirementCost(clone), "cost"),
                row("Cooldown", scalableCooldown(clone, 1500), "time"),
                row("Requires", "Akamaru summoned, riding on your head or enraged", "warning"),
                row("Clone", damage(100.0F) + " HP for " + seconds(600)
                        + "; your skin and outfit (the outfit gives it no armour)", "defense"),
                row("Damage", damage(7.0F) + " base per strike, one strike every "
                        + seconds(18), "damage"),
                row("Teamwork", "Drills with your Fang Over Fang and goes feral with your Four Legs Technique", "control"));
        // The per-target hit cap is the int literal 2, joined into the text. The "+30%" in the
        // Four Legs row is plain text and is not derived from Four Legs' own percentBonus(0.3).
        register(fang, "Spin up into a vortex, climb into the air toward what you are looking at and drill "
                        + "down through it, gouging along the ground. Akamaru drills too when he is out.",
                row("Acquisition", "3 JP in the Inuzuka clan tree", "control"),
                row("Cost", requirementCost(fang), "cost"),
                row("Cooldown", scalableCooldown(fang, 240), "time"),
                row("Flight", "Rises straight up, hangs " + seconds(16)
                        + " in the air, then dives where you look and keeps following your look (up to "
                        + seconds(20) + " of dive); your camera is never turned", "range"),
                row("Damage", damage(14.0F) + " base per hit, at most "
                        + 2 + " hits per target; Akamaru's drill "
                        + damage(10.0F) + " per hit", "damage"),
                row("Gatsuuga", "With enraged Akamaru or the Beast Human Clone out, he spins up with you and "
                        + "flies as your twin drill " + blocks(1.8)
                        + " to your side, then dives on your steering, closing onto your line; farther than "
                        + blocks(16.0) + " away he smokes to your side first", "control"),
                row("Four Legs", "+30% drill damage for you and Akamaru while the Four Legs Technique is active",
                        "damage"),
                row("Interrupted By", "Stun, root, silence or a heavy hit knocks you out of the spin", "warning"));
        // The Posture row is passed before Acquisition, unlike every other entry in this file.
        register(legs, "Beast Mimicry (Shikyaku no Jutsu): drop onto all fours and hunt: faster, harder claws, a dark feral aura. "
                        + "Akamaru goes feral with you.",
                row("Posture", "You run on all fours while it lasts: a crouched idle, a gallop, claw swipes and leaps (vanilla and Epic Fight); the Beast Human Clone does too", "control"),
                row("Acquisition", "3 JP in the Inuzuka clan tree", "control"),
                row("Cost", requirementCost(legs), "cost"),
                row("Cooldown", scalableCooldown(legs, 800), "time"),
                row("Duration", seconds(300), "time"),
                row("Feral", percentBonus(0.3) + " movement speed, "
                        + percentBonus(0.20000004768371582) + " melee damage, "
                        + percentBonus(0.3) + " attack speed", "control"),
                row("Fang Over Fang", "+30% damage for you and Akamaru while it lasts", "damage"));
    }

    /**
     * Acquisition costs are read by position from LeeClanMath.JP_COSTS: index 0 is Leaf Hurricane,
     * 1 is Weights Off, 2 is Front Lotus and 6 is Reverse Lotus. Reordering that array changes
     * which cost each text shows.
     */
    private static void registerLeeDetails() {
        register("lee_clan_leaf_hurricane",
                "Rock Lee's spinning kick: a low sweep for grounded enemies around you, then a high "
                        + "roundhouse for anyone who jumped it.",
                row("Acquisition", LeeClanMath.JP_COSTS[0] + " JP in the Lee clan tree", "control"),
                row("Cost", requirementCost("lee_clan_leaf_hurricane"), "cost"),
                row("Cooldown", scalableCooldown("lee_clan_leaf_hurricane", 200), "time"),
                row("Area", blocks(3.0) + " radius around you; walls block it", "range"),
                row("Damage", damage(28.0F) + " base taijutsu damage per enemy (each enemy "
                        + "is hit once: sweep if grounded, kick if airborne)", "damage"),
                row("Knockback", "Throws enemies outward with a little lift", "control"),
                row("Cast", "0.15 sec coil, then a hop; the sweep lands at 0.2 sec and the kick at 0.35 sec", "time"));
        // The "instead of 10" baseline and the x2.0 cap are literals. Only the buffed interval
        // comes from LeeClanMath.punchIntervalTicks(1.2).
        register("lee_clan_weights_off",
                "Take off the training weights: you stand your ground for two seconds, pull them off, hold them "
                        + "out and drop them with a thud, then move and punch faster.",
                row("Acquisition", LeeClanMath.JP_COSTS[1] + " JP after Leaf Hurricane", "control"),
                row("Cost", requirementCost("lee_clan_weights_off"), "cost"),
                row("Cooldown", scalableCooldown("lee_clan_weights_off", 1800) + "; starts on cast", "time"),
                row("Animation", "2 sec rooted drop (must be on the ground); a stun or silence cancels it", "warning"),
                row("Buff", seconds(900)
                        + " timed buff, starts as the weights hit the ground", "time"),
                row("Movement", percentBonus(0.2) + " base speed; adds to an open gate's", "control"),
                row("Punch Speed", "x" + trim(1.2)
                        + " bare-fist punches (Epic Fight combos play faster; vanilla punches land every "
                        + LeeClanMath.punchIntervalTicks(1.2)
                        + " ticks instead of " + 10 + ")", "damage"),
                row("Stacking", "Stacks with any gate (punch speed capped at x" + trim(2.0) + ")", "control"));
        // Hand-summed damage: 10 launch + 65 pile-driver = 75. The stun length is read from
        // RockLeeTaijutsuMath.frontLotusStunTicks().
        register("lee_clan_front_lotus",
                "Bandages unwind, you bound behind the enemy, kick them skyward, wrap them and spin-drive "
                        + "them head first into the ground.",
                row("Acquisition", LeeClanMath.JP_COSTS[2] + " JP after Weights Off", "control"),
                row("Cost", requirementCost("lee_clan_front_lotus"), "cost"),
                row("Cooldown", scalableCooldown("lee_clan_front_lotus", 600), "time"),
                row("Targeting", "The enemy under your crosshair (or nearest to it) within "
                        + blocks(11.0) + "; needs open sky above them", "range"),
                row("Damage", damage(10.0F) + " launch kick + "
                        + damage(65.0F) + " pile-driver = "
                        + damage(75.0F) + " base", "damage"),
                row("Control", seconds(RockLeeTaijutsuMath.frontLotusStunTicks()) + " full stun while airborne "
                        + "(6 blocks up)", "control"),
                row("Tell", "0.5 sec bandage unwind, then a 0.3 sec bound; a solid hit on you "
                        + "(6% of your max health) stops it", "warning"),
                row("Break", "Substitution, or any hit on you once airborne, drops both of you safely", "warning"),
                row("Self Cost", trim(5.000000074505806)
                        + "% of your max health on landing (never below 1)", "warning"),
                row("Carry", "The move carries you; no fall damage, other jutsu locked until it ends", "defense"));
        // This call sits between the JP_COSTS[2] and JP_COSTS[6] entries, matching the Lee tree's
        // order. Reverse Lotus's requirement text names the Gate of Life.
        registerEightGatesDetails();
        // Hand-summed damage: 4 x 12 barrage + 110 slam = 48 + 110 = 158. The stun length is read
        // from RockLeeTaijutsuMath.reverseLotusStunTicks().
        register("lee_clan_reverse_lotus",
                "Only from inside the Gate of Life: vanish in a sonic boom, juggle the enemy from every "
                        + "side, launch them and whip them into the ground with your bandage.",
                row("Acquisition", LeeClanMath.JP_COSTS[6] + " JP after the Gate of Life", "control"),
                row("Requirement", "Gate of Life (third gate) must be the open Eight Gates stage; otherwise it cannot be cast", "warning"),
                row("Cost", requirementCost("lee_clan_reverse_lotus"), "cost"),
                row("Cooldown", scalableCooldown("lee_clan_reverse_lotus", 1500), "time"),
                row("Targeting", "The enemy under your crosshair (or nearest to it) within "
                        + blocks(8.0) + "; needs open sky above them", "range"),
                row("Damage", "4 x " + damage(12.0F)
                        + " barrage + " + damage(110.0F) + " slam = "
                        + damage(158.0F) + " base", "damage"),
                row("Control", seconds(RockLeeTaijutsuMath.reverseLotusStunTicks()) + " full stun through the juggle", "control"),
                row("Guard", "A shield or weapon guard, Bone Armor, Susanoo, Human Boulder or Wood Clone protection tanks it", "defense"),
                row("Price", "The gates close (Gate of Life cooldown starts), "
                        + trim(15.000000596046448) + "% of your max health and "
                        + seconds(60) + " of exhaustion slow", "warning"));
    }

    /**
     * Builds one summary line from a Gate's fields. Chakra, duration, speed, melee, punch speed,
     * the vanilla interval and drain always appear. drainPerSecond is a fraction, so 0.02 is
     * passed to trim as 2.0.
     */
    private static String gateStage(LeeClanMath.Gate gate) {
        String text = gate.displayName + ": " + amount(gate.chakra) + " chakra, "
                + seconds(gate.durationTicks) + ", " + percentBonus(gate.speedBonus) + " speed, "
                + percentBonus(gate.meleeBonus) + " bare-fist damage, x" + trim(gate.punchSpeed)
                + " punches (vanilla every " + LeeClanMath.punchIntervalTicks(gate.punchSpeed)
                + " ticks), drains " + trim(gate.drainPerSecond * 100.0) + "% max health/sec";
        // The heal clause appears only when openHeal is strictly above zero; zero or negative
        // values leave it out. The heal is also a fraction scaled by 100 for display.
        if (gate.openHeal > 0.0f) {
            text += ", restores " + trim(gate.openHeal * 100.0) + "% max health as it opens";
        }
        // The resistance clause, with its red-skin note, is added only for a positive resistance.
        // A gate without it ends at the drain or heal clause.
        if (gate.resistance > 0.0) {
            text += ", " + trim(gate.resistance * 100.0) + "% damage resistance, red skin";
        }
        return text;
    }

}
