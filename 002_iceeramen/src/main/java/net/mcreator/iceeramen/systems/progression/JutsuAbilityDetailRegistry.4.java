package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;

/**
 * Holds the tooltip detail for each requirement id as a description plus labelled rows. Numbers
 * written into strings here are text only, so a balance change in a game system also needs the
 * matching literal changed here.
 */
public final class JutsuAbilityDetailRegistry {

    /**
     * An immutable row whose getters never return null. Colour keys used in this file are control,
     * cost, damage, defense, time, range, neutral and warning.
     */
    public static final class DetailRow {
        private final String label;
        private final String value;
        private final String colorKey;

        /**
         * Private, so rows are built only inside this registry.
         */
        private DetailRow(String label, String value, String colorKey) {
            this.label = label == null ? "" : label;
            this.value = value == null ? "" : value;
            // A null or empty colour key falls back to "neutral", so an unknown style never
            // reaches the renderer as a blank key.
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

    // =====================================================================
    // Rinnegan
    // =====================================================================

    private static void registerRinneganDetail() {
        // The 0.72 speed bonus here is repeated as a literal in the Sage Mode speed cap. Change
        // both together or the Sage compatibility text will show the wrong combined speed.
        register("rinnegan",
                "Permanent-awakening Rinnegan dojutsu with movement, offense, and incoming-damage resistance.",
                row("Requires", "Initial awakening requires Uchiha and either Yamato or Hashirama Senju", "control"),
                row("Acquisition",
                        "Automatically earned with Uchiha plus either Senju branch; remains earned permanently",
                        "control"),
                row("Activation", activationCost("rinnegan"), "cost"),
                row("Upkeep", "None", "cost"),
                row("Movement Speed", percentBonus(0.72)
                        + " (MULTIPLY_TOTAL)", "control"),
                row("Attack Damage",
                        percentBonus(0.25)
                                + " player melee and non-genjutsu jutsu damage", "damage"),
                row("Damage Resistance", resistanceWithStandardExclusions(
                        0.1), "defense"),
                row("Duration", "Active until toggled off", "time"),
                row("Cooldown", scaledRequirementCooldown("rinnegan") + " after deactivation only",
                        "time"),
                row("Compatibility",
                        "Replaces other dojutsu; shared dojutsu speed bonuses never stack; with Tenseigan Chakra Mode or Sage Mode, movement uses only the higher speed bonus while non-speed buffs still coexist; can coexist with Susanoo and Rock Armor",
                        "control"));
    }

    // =====================================================================
    // Sage Mode forms
    // =====================================================================

    private static void registerSageModeDetails() {
        // Registers one detail per Sage Mode definition, keyed by that definition's requirement
        // id. Adding a definition adds a detail entry with no edit here.
        for (SageModeSystem.Definition definition : SageModeSystem.definitions()) {
            // With Rinnegan active only the higher of the two speed bonuses applies
            double rinneganSageSpeedBonus = Math.max(definition.getSpeedBonus(),
                    0.72);
            // Example: a definition with a 0.5 speed bonus shows 0.72 as the Rinnegan total, and
            // one with 0.9 shows 0.9. The "1%" roll chance is plain text and is not read from any
            // drop logic.
            register(definition.getRequirementId(),
                    definition.getDisplayName()
                            + " transformation earned from a Sage Mode Store roll or its hourly Sage boss reward roll.",
                    row("Requires", "Sage Mode Store roll or "
                            + definition.getDisplayName() + " boss "
                            + "1%" + " reward", "control"),
                    row("Acquisition", "Sage Mode Store roll or the corresponding hourly Sage boss's "
                            + "independent 1% reward roll as an eligible contributor", "control"),
                    row("Activation", activationCost(definition.getRequirementId()), "cost"),
                    row("Upkeep", rawAmount(10.0)
                            + " raw chakra per second", "cost"),
                    row("Movement Speed", percentBonus(definition.getSpeedBonus())
                            + " (MULTIPLY_TOTAL)", "control"),
                    row("Damage Resistance", resistanceWithStandardExclusions(
                            definition.getResistanceFraction()), "defense"),
                    row("Health Regen", rawAmount(1.0)
                            + " health every " + seconds(definition.getRegenIntervalTicks()),
                        "defense"),
                    row("Duration", "Active until toggled off", "time"),
                    row("Cooldown", fixedCooldown(4800)
                            + " fixed after ending", "time"),
                    row("Compatibility",
                            "Exclusive with other mode-slot transformations; with Rinnegan, movement uses only the higher bonus (" + percentBonus(rinneganSageSpeedBonus) + " total speed boost) while all non-speed buffs still apply; can coexist with active dojutsu, Susanoo, and Rock Armor",
                            "control"));
        }
    }

    // =====================================================================
    // Kage clans
    // =====================================================================

    private static void registerKageClanDetails() {
        // Every Kage entry is literal prose apart from the cooldown and formatting helpers.
        // Ranges, percentages and thresholds must be edited by hand to follow gameplay changes.
        register("kage_will_of_fire",
                   "Hokage aura that protects nearby Leaf shinobi and rewards a gathered squad.",
                   row("Ally Aura", "5% multiplicative damage reduction within 6 blocks; excludes spectators, defeated players, and arena opponents", "defense"),
                   row("Threshold", "4 other eligible Leaf shinobi within 6 blocks", "control"),
                   row("Hokage", "7% damage reduction and 5% natural/charging chakra regeneration", "defense"),
                   row("Aura Visual", "The empowered Hokage and every protected Leaf member emit multicolor chakra", "control"));
        // The single value 6 is shown both as seconds(6) and as a raw "6 ticks" in the bounce
        // timing row. Change every occurrence together.
        register("kage_purple_lightning_cutter",
                   "Purple Chidori with normal Chidori's forgiving tracked lunge and a server-authoritative caster-carrying lightning chain.",
                   row("Cost", "150 authored chakra", "cost"),
                   row("Damage", damage(96.0F) + " per accepted hit; 20% more damage than normal Chidori", "damage"),
                   row("Targeting", "Same expanded " + blocks(16.0) + " aimed-lock acquisition as normal Chidori", "range"),
                   row("Tracking", seconds(6) + " live-target lunge on initial cast and armed M1", "control"),
                   row("Chain", "Up to 3 bounces / 4 total targets", "damage"),
                   row("Bounce Range", blocks(20.0) + " from the previous hit", "range"),
                   row("Bounce Timing", seconds(6) + " / " + 6 + " ticks per bounce", "time"),
                   row("Bounce Movement", "Each bounce carries the caster to the next target over " + seconds(6) + " with live tracking", "control"),
                   row("Control", "No Chidori stun, root, or jutsu silence", "control"),
                   row("Cooldown", scalableCooldown("kage_purple_lightning_cutter", 400), "time"));
        register("kage_heart_of_the_desert",
                   "Kazekage mastery that converts Magnet Release into flowing desert sand.",
                   row("Visual", "Tan/yellow constructs, coatings, smoke, and impacts", "control"),
                   row("Damage", "+15% Magnet Release health damage", "damage"),
                   row("Unchanged", "Chakra drain, control, pull, hitboxes, and cooldowns", "neutral"));
        register("kage_desert_suspension",
                "Toggleable rider-only sand platform with free aerial movement.",
                row("Upkeep", rawAmount(10.0) + " raw chakra per second", "cost"),
                row("Lifetime", "Up to 60 seconds", "time"),
                row("Speed", "0.65 horizontal / 0.45 vertical blocks per tick", "range"),
                row("Cooldown", scalableCooldown("kage_desert_suspension", 500) + " after ending", "time"));
        // Uses a fixed cooldown rather than the per-requirement scalable form used by the other
        // active Kage abilities.
        register("kage_blood_emperor",
                "Mizukage restoration triggered by nearby Mist shinobi or true allies dying.",
                row("Range", "10 blocks", "range"),
                row("Restore", "5% maximum health and 20% maximum chakra", "defense"),
                row("Cooldown", fixedCooldown(200), "time"));
        register("kage_water_mirror",
                "Mobile oval water guard that reflects classified hostile jutsu.",
                row("Cost", "150 authored chakra", "cost"),
                row("Capacity", "100 incoming jutsu damage", "defense"),
                row("Duration", "Up to 10 seconds", "time"),
                row("Exceptions", "Dust Cylinder, Dust Drill, and Golden Wheel break through after capacity", "warning"),
                row("Cooldown", scalableCooldown("kage_water_mirror", 600), "time"));
        register("kage_king_of_the_sky",
                "Raikage physical acceleration and lightning-jutsu immunity.",
                row("Movement", percentBonus(0.15) + " base speed", "control"),
                row("Jump", "Approximately +15% jump height", "control"),
                row("Immunity", "Lightning jutsu except Purple Lightning Cutter", "defense"));
        register("kage_lightning_chakra_mode",
                "Exclusive Raikage mode wrapped in a synchronized electric aura.",
                row("Activation", activationCost("kage_lightning_chakra_mode"), "cost"),
                row("Upkeep", rawAmount(10.0) + " raw chakra per second", "cost"),
                row("Attack Speed", "+10%", "control"),
                row("Movement", percentBonus(0.45) + ", strongest Kage source wins", "control"),
                row("Dodge Chance", percentValue(0.2) + ", does not add with Sharingan", "defense"),
                row("Cooldown", scalableCooldown("kage_lightning_chakra_mode", 2400) + " after ending", "time"));
        register("kage_the_fence_sitter",
                "Tsuchikage defense against other currently assigned Kage.",
                row("Defense", "13% multiplicative incoming damage reduction", "defense"),
                row("Sources", "Melee, weapons, and jutsu from another Kage", "control"));
        register("kage_earth_release_boulder_jutsu",
                "Earth pressure that suppresses nearby enemies without dealing damage.",
                row("Cost", "100 authored chakra", "cost"),
                row("Range", "8-block radius", "range"),
                row("Control", "50% movement and 25% attack-speed reduction for 5 seconds", "control"),
                row("Cooldown", scalableCooldown("kage_earth_release_boulder_jutsu", 400), "time"));
    }

    // =====================================================================
    // Byakugan
    // =====================================================================

    private static void registerByakuganDetails() {
        // Both ids get identical detail text apart from the Variant row. A stat edit in
        // registerByakuganDetail changes both.
        registerByakuganDetail("byakugan", "Canonical Byakugan progression requirement");
        registerByakuganDetail("hyuga_byakugan_activate", "Hyuga tree activation alias");
    }

    /**
     * The canonical id and its tree alias share this builder, so there is one source for Byakugan
     * numbers.
     */
    private static void registerByakuganDetail(String requirementId, String variant) {
        // Gentle Fist 1.2x times unarmed 1.3x
        double combinedMeleeMultiplier = 1.56;
        // 1.56 is 1.2 x 1.3. If either factor written below changes, recompute
        // combinedMeleeMultiplier or the headline and its breakdown will disagree.
        register(requirementId,
                "Byakugan enemy-chakra sight with mastery dodge and multiplicative Gentle Fist melee bonuses.",
                row("Variant", variant, "neutral"),
                row("Requirements", registeredRequirements(requirementId), "control"),
                row("Activation", activationCost(requirementId), "cost"),
                row("Upkeep", moveChakraCostRange(7.0) + " chakra/sec across Chakra stat "
                        + 60 + " -> " + -20, "cost"),
                row("Vision", blocks(64.0)
                        + " enemy chakra sight; up to " + 32 + " targets", "range"),
                row("Attack Damage",
                        percentAboveOne(combinedMeleeMultiplier)
                                + " bare-hand melee only ("
                                + percentAboveOne(1.2)
                                + " Gentle Fist x "
                                + percentAboveOne(1.3)
                                + " unarmed); no bonus with a weapon. Hyuga fists hit for "
                                + trim(7.0) + " base", "damage"),
                row("Dodge Chance", percentRange(0.05, 0.1)
                        + " at mastery 0 -> " + 5, "defense"),
                row("Gentle Fist", 5
                        + " consecutive hits on the same target, each no more than "
                        + seconds(120)
                        + " after the previous hit, drains "
                        + rawAmount(40.0)
                        + " chakra, then roots and jutsu-silences for "
                        + seconds(20), "control"),
                row("Duration", "Active until toggled off or upkeep cannot be paid", "time"),
                row("Cooldown", scaledRequirementCooldown(requirementId)
                        + " after deactivation only", "time"),
                row("Compatibility",
                        "Replaces other dojutsu; shared dojutsu speed bonuses never stack; can coexist with modes, Susanoo, and Rock Armor",
                        "control"));
    }

    // =====================================================================
    // Sharingan
    // =====================================================================

    private static void registerSharinganDetails() {
        // The boolean marks Mangekyo variants. Only those keep their own cooldown id. Every false
        // entry, including the Obito and Kakashi plain Sharingan aliases, reports the
        // base_sharingan cooldown.
        registerSharinganDetail("base_sharingan",
                "Canonical Sasuke Base Sharingan", false);
        registerSharinganDetail("base_sharingan_itachi",
                "Itachi Base Sharingan runtime alias", false);
        registerSharinganDetail("base_sharingan_obito",
                "Obito Base Sharingan runtime alias", false);
        registerSharinganDetail("sasuke_ms",
                "Sasuke Mangekyo Sharingan", true);
        registerSharinganDetail("itachi_ms",
                "Itachi Mangekyo Sharingan", true);
        registerSharinganDetail("uchiha_obito_sharingan",
                "Obito Sharingan runtime alias", false);
        registerSharinganDetail("uchiha_obito_mangekyo",
                "Obito Mangekyo Sharingan", true);
        registerSharinganDetail("uchiha_kakashi_sharingan",
                "Kakashi Sharingan (left eye) runtime alias", false);
        registerSharinganDetail("uchiha_kakashi_mangekyo",
                "Kakashi Mangekyo Sharingan (left eye)", true);
        // The combo eye is flagged Mangekyo, so its cooldown row uses its own id and not the
        // Kakashi or Obito one.
        registerSharinganDetail("uchiha_kakashi_obito_mangekyo",
                "Kakashi/Obito Combo Mangekyo (both eyes; counts as both the Kakashi and Obito Mangekyo)", true);
        registerSharinganDetail("eternal_mangekyo_sharingan",
                "Eternal Mangekyo Sharingan", true);
    }

    /**
     * Shared builder for all Sharingan ids. The combat rows are the same for every variant because
     * bonuses follow Base Sharingan mastery. Only the variant name, requirements, activation cost,
     * cooldown id and routing text differ.
     */
    private static void registerSharinganDetail(String requirementId,
            String variant, boolean mangekyo) {
        // Base Sharingan aliases share the canonical Base Sharingan cooldown
        String cooldownRequirementId = mangekyo ? requirementId : "base_sharingan";
        // The routing row has three outcomes. A Mangekyo uses its own id, base_sharingan is the
        // canonical id, and any other non-Mangekyo id is described as an alias folded into
        // base_sharingan.
        register(requirementId,
                variant + " dojutsu; its combat bonuses use canonical Base Sharingan mastery.",
                row("Variant", variant, "neutral"),
                row("Requirements", registeredRequirements(requirementId), "control"),
                row("Activation", activationCost(requirementId), "cost"),
                row("Upkeep", "None", "cost"),
                row("Movement Speed", percentRange(0.12,
                        0.24) + " (MULTIPLY_TOTAL)", "control"),
                row("Attack Damage", percentRange(0.08,
                        0.18) + " player melee/M1 damage", "damage"),
                row("Dodge Chance", percentRange(0.05,
                        0.1), "defense"),
                row("Mastery", "Base Sharingan mastery 0 -> 5"
                        + (mangekyo ? "; Mangekyo has no separate buff curve" : ""), "time"),
                row("Duration", "Active until toggled off", "time"),
                row("Cooldown", scaledRequirementCooldown(cooldownRequirementId)
                        + " after activation and deactivation", "time"),
                row("Runtime Routing", mangekyo ? "Uses this Mangekyo requirement directly"
                        : ("base_sharingan".equals(requirementId)
                                ? "Canonical Base Sharingan requirement"
                                : "Normal progression and battle-bar assignment canonicalize this alias to base_sharingan; its direct compatibility registration is not normally assignable"),
                        "control"),
                row("Compatibility",
                        "Replaces other dojutsu; shared dojutsu speed bonuses never stack; can coexist with modes, Susanoo, and Rock Armor",
                        "control"));
    }

    // =====================================================================
    // Kaguya modes
    // =====================================================================

    private static void registerKaguyaModeDetails() {
        // Both Kaguya modes show mastery ranges from the system's values at mastery 0 and 5. The
        // low duration end is the literal 2400 and not getDurationTicks(0). If the mastery-0
        // duration changes in KaguyaJutsuModeSystem, update that literal in both modes.
        register("kaguya_bone_armor",
                "Mastery-scaled defensive Kaguya mode with separate melee and jutsu mitigation plus thorns.",
                row("Requirements", registeredRequirements("kaguya_bone_armor")
                        + "; follows Bone Spikes in the Kaguya progression tree", "control"),
                row("Activation", activationCost("kaguya_bone_armor"), "cost"),
                row("Upkeep", "None", "cost"),
                row("Damage Resistance", "Direct melee "
                        + percentFromScale(KaguyaJutsuModeSystem.getBoneArmorM1Scale(0)) + " -> "
                        + percentFromScale(KaguyaJutsuModeSystem.getBoneArmorM1Scale(
                                5)) + "; recognized mod jutsu "
                        + percentFromScale(KaguyaJutsuModeSystem.getBoneArmorJutsuScale(0)) + " -> "
                        + percentFromScale(KaguyaJutsuModeSystem.getBoneArmorJutsuScale(
                                5)), "defense"),
                row("Thorns Damage", damage(KaguyaJutsuModeSystem.getBoneArmorThornsDamage(0))
                        + " -> " + damage(KaguyaJutsuModeSystem.getBoneArmorThornsDamage(
                                5))
                        + " to direct melee attackers", "damage"),
                row("Duration", secondsRange(2400,
                        KaguyaJutsuModeSystem.getDurationTicks(5))
                        + " at mastery 0 -> " + 5, "time"),
                row("Cooldown", scaledRequirementCooldown(
                        "kaguya_bone_armor") + " after ending", "time"),
                row("Compatibility",
                        "Exclusive with other mode-slot transformations; can coexist with active dojutsu, Susanoo, and Rock Armor",
                        "control"));
        // Mirrors the Bone Armor layout, with speed and melee bonuses in place of resistance and
        // thorns. Its duration row uses the same literal 2400 lower bound.
        register("kaguya_bone_armor_curse_mark",
                "Mastery-scaled offensive Kaguya mode for movement and direct melee damage.",
                row("Requirements", registeredRequirements("kaguya_bone_armor_curse_mark")
                        + "; follows Bone Armor in the Kaguya progression tree", "control"),
                row("Activation", activationCost("kaguya_bone_armor_curse_mark"), "cost"),
                row("Upkeep", "None", "cost"),
                row("Movement Speed", percentRange(
                        KaguyaJutsuModeSystem.getCurseMarkSpeedBonus(0),
                        KaguyaJutsuModeSystem.getCurseMarkSpeedBonus(
                                5)) + " (MULTIPLY_TOTAL)",
                        "control"),
                row("Attack Damage", percentRange(
                        KaguyaJutsuModeSystem.getCurseMarkM1DamageBonus(0),
                        KaguyaJutsuModeSystem.getCurseMarkM1DamageBonus(
                                5))
                        + " direct player melee/M1 damage", "damage"),
                row("Duration", secondsRange(2400,
                        KaguyaJutsuModeSystem.getDurationTicks(5))
                        + " at mastery 0 -> " + 5, "time"),
                row("Cooldown", scaledRequirementCooldown(
                        "kaguya_bone_armor_curse_mark") + " after ending", "time"),
                row("Compatibility",
                        "Exclusive with other mode-slot transformations; can coexist with active dojutsu, Susanoo, and Rock Armor",
                        "control"));
    }

}
