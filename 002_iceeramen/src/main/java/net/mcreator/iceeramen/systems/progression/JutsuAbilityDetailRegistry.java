package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;

/**
 * Display registry of per-jutsu detail text, keyed by jutsu id: a summary plus labelled,
 * colour-keyed rows. Every entry is built once in the static initializer when the class first
 * loads. Many rows spell figures out as literals, so those rows must be edited by hand when the
 * gameplay values they describe change.
 */
public final class JutsuAbilityDetailRegistry {

    /**
     * Immutable once built. The summary is never null, and the row list cannot be changed by the
     * builder or by a reader.
     */
    public static final class AbilityDetail {
        private final String summary;
        private final List<DetailRow> rows;
        private final boolean runtimeActive;

        /**
         * Private, so only this registry creates details.
         */
        private AbilityDetail(String summary, List<DetailRow> rows, boolean runtimeActive) {
            // A null summary is stored as an empty string, so readers never need a null check.
            this.summary = summary == null ? "" : summary;
            // The rows are copied before wrapping, so later changes to the caller's list do not
            // show through. A null list throws NullPointerException from the copy. An empty list
            // gives a detail with no rows.
            this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
            this.runtimeActive = runtimeActive;
        }

        public String getSummary() {
            return this.summary;
        }

        /**
         * The returned list is unmodifiable. Calling add, set or remove on it throws
         * UnsupportedOperationException.
         */
        public List<DetailRow> getRows() {
            return this.rows;
        }

        public boolean isRuntimeActive() {
            return runtimeActive;
        }
    }

    /**
     * One label/value line plus the key used to colour it. Instances are immutable and are created
     * only inside this registry.
     */
    public static final class DetailRow {
        private final String label;
        private final String value;
        private final String colorKey;

        private DetailRow(String label, String value, String colorKey) {
            // Null label and value become empty strings, so rendering code can concatenate them
            // directly.
            this.label = label == null ? "" : label;
            this.value = value == null ? "" : value;
            // A null or empty colour key falls back to ROW_NEUTRAL. Any other non-empty string is
            // kept as given, even if it is not one of the ROW_ constants.
            this.colorKey = colorKey == null || colorKey.isEmpty() ? ROW_NEUTRAL : colorKey;
        }

        public String getLabel() {
            return this.label;
        }

        public String getValue() {
            return this.value;
        }

        public String getColorKey() {
            return this.colorKey;
        }
    }

    /**
     * Insertion-ordered, so iteration follows the registration order in the static block below.
     * The field is declared above that block on purpose. Static initialisers run in textual order,
     * so if the block came first, register would meet a null map.
     */
    private static final Map<String, AbilityDetail> DETAILS = new LinkedHashMap<>();
    private static final String JUTSU_FORGE_PROGRESSION_LANG_PREFIX = "progression.iceeramen.jutsu_forge.";
    private static final String JUTSU_FORGE_DAMAGE_LANG_PREFIX = "screen.iceeramen.jutsu_forge.damage.";
    private static final String JUTSU_FORGE_DAMAGE_SUFFIX_LANG_PREFIX = "screen.iceeramen.jutsu_forge.damage_suffix.";
    /**
     * Colour keys for detail rows. Rows store plain strings, so these constants are the only keys
     * this class itself hands out.
     */
    public static final String ROW_NEUTRAL = "neutral";
    public static final String ROW_COST = "cost";
    public static final String ROW_RANGE = "range";
    public static final String ROW_TIME = "time";
    public static final String ROW_CONTROL = "control";
    public static final String ROW_DAMAGE = "damage";
    public static final String ROW_DEFENSE = "defense";
    public static final String ROW_WARNING = "warning";

    static {
        // All registration happens during class initialisation. If any call in this block throws,
        // the class fails to initialise with ExceptionInInitializerError, and every later use of
        // the class fails as well. Calls into RinneganJutsuCastHelper, KirinCastHelper and
        // UchihaJutsuCastHelper below also initialise those classes at this point.
        registerBasicNatureDetails();
        registerAdvancedReleaseDetails();

        // The numbers passed to seconds() are tick counts, as the SPAWN_ANIMATION_TICKS and
        // expansionTicksForAlmightyPushCharge arguments further down show. At 20 ticks per second,
        // Travel 30 is 1.5 s and Control 70 is 3.5 s. Cooldown arguments are ticks too: the base
        // 150 here is 7.5 s.
        register("nara_shadow_possession", "Steerable shadow trap.", new DetailRow[] {
                row("Cost", amount(70.0D) + " chakra", ROW_COST),
                row("Range", blocks(25.0D), ROW_RANGE),
                row("Travel", seconds(30), ROW_TIME),
                row("Control", "Target " + seconds(70) + " root/silence", ROW_CONTROL),
                row("Miss", "No self-control penalty", ROW_CONTROL),
                row("Cooldown", scalableCooldown("nara_shadow_possession", 150), ROW_TIME),
                row("Damage", "None", ROW_DAMAGE)
        });
        // Total strangle damage is derived from the pulse count times the per-pulse damage rather
        // than typed in. Changing either value therefore keeps the Damage row consistent.
        int stranglePulses = 6;
        // 6 × 4.1666665F is an exact tie that rounds to even in float arithmetic, landing on
        // 25.0F. The total passed to damage() is therefore 25.
        float strangleDamage = stranglePulses * 4.1666665F;

        register("nara_shadow_strangle", "Charged shadow bind with DoT.", new DetailRow[] {
                row("Cost", amount(90.0D) + " chakra", ROW_COST),
                row("Range", blocks(25.0D), ROW_RANGE),
                row("Charge", seconds(20), ROW_TIME),
                row("Travel", seconds(60), ROW_TIME),
                row("Hold", seconds(60), ROW_CONTROL),
                row("Damage", damage(strangleDamage) + " total DoT", ROW_DAMAGE),
                row("Combo", "+" + trim(35.00000238418579D) + "% after possession", ROW_DAMAGE),
                row("Miss", "No self-control penalty", ROW_CONTROL),
                row("Cooldown", scalableCooldown("nara_shadow_strangle", 150), ROW_TIME)
        });
        // Caster Return (16) is half of Player Drain (32), and the chakra drain insect below keeps
        // the same ratio (45 of 90). All four are literals, so edit each pair together. The
        // cooldown row takes two base tick values, 200 and 360, which are 10 s and 18 s.
        register("shino_aburame_kikaichu_sphere", "Channeled aim-following insect swarm.", new DetailRow[] {
                row("Cost", amount(40.0D) + " chakra per sec", ROW_COST),
                row("Range", blocks(24.0D), ROW_RANGE),
                row("Channel", "Up to " + seconds(80), ROW_TIME),
                row("Player Drain", rawAmount(32.0D) + " chakra per pulse", ROW_COST),
                row("Caster Return", rawAmount(16.0D) + " chakra per full pulse", ROW_COST),
                row("NPC Damage", damage(8.0F) + " per pulse", ROW_DAMAGE),
                row("Cooldown", scalableCooldownRange("shino_aburame_kikaichu_sphere", 200, 360), ROW_TIME)
        });
        register("shino_aburame_chakra_drain_insect", "Launched swarm zone that drains chakra.", new DetailRow[] {
                row("Cost", amount(90.0D) + " chakra", ROW_COST),
                row("Launch Range", blocks(25.0D), ROW_RANGE),
                row("Area", blocks(8.0D) + " radius", ROW_RANGE),
                row("Gather", seconds(30), ROW_TIME),
                row("Active", seconds(100), ROW_TIME),
                row("Player Drain", rawAmount(90.0D) + " chakra per pulse", ROW_COST),
                row("Caster Return", rawAmount(45.0D) + " chakra per full pulse", ROW_COST),
                row("NPC Damage", damage(5.0F) + " per pulse", ROW_DAMAGE),
                row("Cooldown", scalableCooldown("shino_aburame_chakra_drain_insect", 400), ROW_TIME)
        });
        registerSmokeFormDetail();
        registerTailedBeastStageOneDetail();
        registerTenseiganDetail();
        registerTenseiganChakraModeDetail();
        registerTenseiganRebirthDetails();
        registerRinneganDetail();
        registerRinneganPathDetails();
        // Range is 14 × 2 = 28 blocks, or 14 × 3 = 42 blocks with Deva Path. Pull lasts up to 20
        // ticks (1 s), or 30 ticks (1.5 s) with Deva Path, and Hold lasts 60 ticks (3 s).
        register("rinnegan_universal_pull", "Single-target Rinnegan control that pulls and suspends the aimed enemy.",
                new DetailRow[]{
                        row("Requires", "Awakened Rinnegan", ROW_CONTROL),
                        row("Acquisition", "Unlock for 4 JP after awakening Rinnegan", ROW_CONTROL),
                        row("Cost", amount(150.0D) + " chakra", ROW_COST),
                        row("Range", blocks(14.0D * 2.0D) + "; Deva Path: " + blocks(14.0D * 3.0D), ROW_RANGE),
                        row("Pull", "Up to " + seconds(20) + "; Deva Path: up to " + seconds(30), ROW_CONTROL),
                        row("Hold", seconds(60) + " at a safe point in front of the caster", ROW_CONTROL),
                        row("Damage", "None", ROW_DAMAGE),
                        row("Cooldown", scalableCooldown("rinnegan_universal_pull", 480), ROW_TIME)
                });
        // Some figures here are literals: the non-Deva radius (12 × 3 = 36 blocks) and the maximum
        // damage (30 × 3 × 2 = 180, or 180 × 1.20 = 216 with Deva Path). The minimum damage and
        // the Deva radius and expansion come from RinneganJutsuCastHelper at charge 1 and charge
        // 5. A change to the helper's scaling updates only the helper-derived parts of this text.
        register("rinnegan_almighty_push",
                "Progressive radial Rinnegan blast with a pulsing charge shell and an expanding translucent pressure sphere.",
                new DetailRow[]{
                        row("Requires", "Universal Pull", ROW_CONTROL),
                        row("Acquisition", "Unlock for 6 JP after Universal Pull", ROW_CONTROL),
                        row("Cost", amount(250.0D) + " chakra", ROW_COST),
                        row("Radius",
                                blocks(12.0D * 3.0D) + "; Deva Path: " + blocks(RinneganJutsuCastHelper
                                        .radiusForAlmightyPushCharge(5, true)),
                                ROW_RANGE),
                        row("Charge",
                                "80% in 4 sec; final 20% lifts up to " + blocks(8.0D) + " over "
                                        + seconds(40) + " and auto-releases",
                                ROW_TIME),
                        row("Expansion",
                                seconds(20) + "; Deva Path: " + seconds(RinneganJutsuCastHelper
                                        .expansionTicksForAlmightyPushCharge(5, true)),
                                ROW_TIME),
                        row("Damage",
                                damage(RinneganJutsuCastHelper.damageForAlmightyPushCharge(1)) + "-"
                                        + damage(30.0F * 3.0F * 2.0F) + " once per target; Deva Path: "
                                        + damage(RinneganJutsuCastHelper.damageForAlmightyPushCharge(1) * 1.20F)
                                        + "-" + damage(30.0F * 3.0F * 2.0F * 1.20F)
                                        + "; Strength applies, Rinnegan +25% does not",
                                ROW_DAMAGE),
                        row("Control", "Strong outward knockback", ROW_CONTROL),
                        row("Terrain", "Does not destroy blocks", ROW_CONTROL),
                        row("Cooldown", scalableCooldown("rinnegan_almighty_push", 1600), ROW_TIME)
                });
        // Range is 8 × 3 = 24 blocks. Startup is 4 ticks (0.2 s), and the stun lasts 40 ticks (2
        // s).
        register("wood_arm_extension",
                "Six animated wood branches track an aimed enemy, pull them in, and stun them in front of the caster.",
                new DetailRow[]{
                        row("Requires", "Yamato Senju branch", ROW_CONTROL),
                        row("Acquisition", "Free progression node in the Yamato Senju branch", ROW_CONTROL),
                        row("Cost", amount(125.0D) + " chakra", ROW_COST),
                        row("Range", blocks(8.0D * 3.0D), ROW_RANGE),
                        row("Targeting", "Expanded visible aiming cone", ROW_CONTROL),
                        row("Startup", seconds(4), ROW_TIME),
                        row("Travel", seconds(20), ROW_TIME),
                        row("Pull", "Up to " + seconds(20), ROW_CONTROL),
                        row("Damage", damage(35.0F) + " once on hit", ROW_DAMAGE),
                        row("Stun", seconds(40) + " at " + blocks(1.75D), ROW_CONTROL),
                        row("Cooldown", scalableCooldown("wood_arm_extension", 800), ROW_TIME)
                });
        // Activation is 30 × 2 = 60 chakra, and upkeep is 6 × 10 = 60 chakra per second. The wall
        // lasts up to 200 ticks (10 s).
        register("wood_locking_wall",
                "Growing wood dome that protects its occupants and can be dismissed by recasting.",
                new DetailRow[]{
                        row("Requires", "Yamato Senju branch and Wood Arm Extension", ROW_CONTROL),
                        row("Acquisition", "Unlock for 2 JP after Wood Arm Extension", ROW_CONTROL),
                        row("Activation", amount(30.0D * 2.0D) + " chakra", ROW_COST),
                        row("Upkeep", amount(6.0D * 10.0D) + " chakra per sec", ROW_COST),
                        row("Duration", "Up to " + seconds(200), ROW_TIME),
                        row("Defense", "Damageable wood shell with 20% more HP than Demonic Ice Mirrors", ROW_DEFENSE),
                        row("Light", "Passes through the shell into the protected space", ROW_CONTROL),
                        row("Recast", "Dismisses the active wall early", ROW_CONTROL),
                        row("Cooldown", scalableCooldown("wood_locking_wall", 800), ROW_TIME)
                });
        // fixedCooldown(60 * 20) is 1200 ticks, a flat 60 s. Unlike scalableCooldown, it is given
        // no jutsu id.
        register("yamato_wood_clone_passive",
                "Automatic Yamato substitution that answers a hostile trapping jutsu with a wooden clone.",
                new DetailRow[]{
                        row("Requires", "Roll Yamato twice", ROW_CONTROL),
                        row("Acquisition", "Permanently unlocked by the second finalized Yamato clan roll", ROW_CONTROL),
                        row("Activation", "Automatic when a legal hostile trapping jutsu would bind you", ROW_CONTROL),
                        row("Protection", seconds(40) + " invisible and damage-immune", ROW_DEFENSE),
                        row("Clone Health", amount(50.0D) + " HP", ROW_DEFENSE),
                        row("Retaliation",
                                "A destroyed clone uses six Wood Arms to trap its valid killer once", ROW_CONTROL),
                        row("Cooldown", fixedCooldown(60 * 20), ROW_TIME),
                        row("Slot", "Passive; cannot be assigned to the combat hotbar", ROW_CONTROL)
                });
        // Pollen lasts 200 ticks and pulses every 20, which is where the cap of 10 pulses comes
        // from: at most 10 × 5 = 50 base damage. The 10 is typed separately, so keep it equal to
        // the pollen time divided by the interval. fixedCooldown(1800) is 90 s.
        register("deep_forest_emergence",
                "Anchored Hashirama forest that suppresses other area effects, blocks hostile projectiles, and fills with debilitating pollen.",
                new DetailRow[]{
                        row("Requires", "Hashirama Senju branch", ROW_CONTROL),
                        row("Acquisition", "Free progression node in the Hashirama Senju branch", ROW_CONTROL),
                        row("Cost", rawAmount(350.0D) + " chakra", ROW_COST),
                        row("Area", blocks(40.0D) + " wide / " + blocks(20.0D) + " radius", ROW_RANGE),
                        row("Cast", seconds(50) + " immobile and uninterruptible while the forest spreads", ROW_TIME),
                        row("Damage Resistance", percentValue(0.50D) + " additional reduction during the cast",
                                ROW_DEFENSE),
                        row("Pollen", seconds(200) + " after growth", ROW_TIME),
                        row("Control", percentValue(0.80D) + " movement slow and Mining Fatigue V", ROW_CONTROL),
                        row("Damage",
                                damage(5.0F) + " base damage every " + seconds(20) + "; up to "
                                        + 10 + " pulses",
                                ROW_DAMAGE),
                        row("AOE", "Cancels all other AOE gameplay inside the forest; exact Tsukuyomi is the sole exception",
                                ROW_CONTROL),
                        row("Barrier", "Blocks hostile projectiles from entering the revealed forest boundary",
                                ROW_DEFENSE),
                        row("Cooldown", fixedCooldown(1800), ROW_TIME)
                });
        // The 160 maximum is 4 passes × 40 damage. All three numbers are literals, so change them
        // together.
        register("senju_wood_dragon",
                "A tracking wooden dragon that repeatedly curves through one locked target before fading away.",
                new DetailRow[]{
                        row("Requires", "Hashirama Senju branch and Deep Forest Emergence", ROW_CONTROL),
                        row("Acquisition", "Unlock for 2 JP after Deep Forest Emergence", ROW_CONTROL),
                        row("Cost", rawAmount(350.0D) + " chakra", ROW_COST),
                        row("Targeting",
                                "Prefers an aimed or assisted hostile; otherwise launches straight and locks the first legal hostile crossed; it never switches targets after locking",
                                ROW_CONTROL),
                        row("Passes", "4 tracking passes, at least " + seconds(30) + " apart", ROW_TIME),
                        row("Damage",
                                damage(40.0F) + " base damage per accepted pass; "
                                        + damage(160.0F) + " authored maximum",
                                ROW_DAMAGE),
                        row("Stun", seconds(10) + " full stun after each accepted hit", ROW_CONTROL),
                        row("Cooldown", fixedCooldown(60 * 20), ROW_TIME)
                });
        registerSusanooDetails();
        registerSageModeDetails();
        registerKageClanDetails();
        // The Preta figure of 30 is 2 × the full-punch 15. Both are typed out, so keep them in
        // step.
        register("sage_frog_kumite", "Perfect Toad Sage passive that strengthens and accelerates bare-fist attacks.",
                new DetailRow[]{
                        row("Requires", "Unlocked + active Perfect Toad Sage", ROW_CONTROL),
                        row("Damage", amount(15.0D) + " health per full punch; bypasses armor, resistance and absorption hearts", ROW_DAMAGE),
                        row("Punch speed", amount(1.50D) + "x normal Epic Fight basic attacks", ROW_TIME),
                        row("Preta", "Pierces protection for " + amount(2.0D) + "x damage (" + amount(30.0D) + " health per full punch)", ROW_DAMAGE),
                        row("Vanilla", "Partially charged punches retain the normal cooldown penalty", ROW_CONTROL),
                        row("Reach", "+2 blocks for bare-fist entity attacks", ROW_RANGE),
                        row("Weapons", "No bonus while the attacking hand holds an item", ROW_CONTROL)
                });
        // A duration of 120 ticks matches the six seconds named in the summary. Damage lands every
        // 4 ticks (0.2 s).
        register("sage_art_frog_call", "Aimable six-second cone of piercing Sage sound rings.",
                new DetailRow[]{
                        row("Requires", "Unlocked + active Imperfect Toad Sage", ROW_CONTROL),
                        row("Cost", amount(100.0D) + " chakra", ROW_COST),
                        row("Duration", seconds(120), ROW_TIME),
                        row("Range", blocks(12.0D) + ", widening to " + blocks(4.0D) + " radius", ROW_RANGE),
                        row("Damage", "2-4 every " + seconds(4) + " before the Genjutsu contest", ROW_DAMAGE),
                        row("Slow", "15-50% before the Genjutsu contest; strongest source wins", ROW_CONTROL),
                        row("Cooldown", scalableCooldown("sage_art_frog_call", 480) + " after channel", ROW_TIME)
                });
        // The arm window is 100 ticks (5 s), and the counter-stun risk lasts 60 ticks (3 s).
        register("iburi_smoke_fist", "Smoke Form melee follow-up.", new DetailRow[] {
                row("Requires", "Active Smoke Form", ROW_CONTROL),
                row("Cost", amount(75.0D) + " chakra", ROW_COST),
                row("Cooldown", scalableCooldown("iburi_smoke_fist", 240), ROW_TIME),
                row("Arm Window", seconds(100), ROW_TIME),
                row("Hit Damage", "+" + damage(12.0F) + " melee", ROW_DAMAGE),
                row("Target Lock", seconds(40) + " root/silence", ROW_CONTROL),
                row("DoT", damage(2.0F) + " per pulse", ROW_DAMAGE),
                row("Risk", seconds(60) + " counter-stun", ROW_WARNING)
        });
        registerByakuganDetails();
        // Each shot deals 10 × 2 = 20, so landing all 4 charges deals 80. The arm window is 160
        // ticks (8 s).
        register("hyuga_air_palm", "Armed pressure stance with M1 Air Palm shots.", new DetailRow[] {
                row("Cost", amount(85.0D) + " chakra", ROW_COST),
                row("Charges", "4 M1 shots", ROW_CONTROL),
                row("Arm Window", seconds(160), ROW_TIME),
                row("Range", blocks(12.0D), ROW_RANGE),
                row("Damage", damage(10.0F * 2.0F) + " per shot", ROW_DAMAGE),
                row("Control", "Forward knockback", ROW_CONTROL),
                row("Visual", "Progressive heat-wave blast", ROW_CONTROL),
                row("Cooldown", scalableCooldown("hyuga_air_palm", 100) + " after stance", ROW_TIME)
        });
        // Cost and cooldown come from requirementCost and requirementCooldown by jutsu id, not
        // from literals here, so they follow whatever those lookups return. The 16-block
        // acquisition range appears twice, and both occurrences must match.
        register("sasuke_uchiha_chidori",
                "Locks an enemy in an expanded aiming region when cast, then automatically lunges after Chidori forms; armed M1 retries that same aimed-lock profile before the directional fallback.",
                new DetailRow[]{
                        row("Cost", requirementCost("sasuke_uchiha_chidori"), ROW_COST),
                        row("Formation", seconds(12), ROW_TIME),
                        row("Tracking Lunge", seconds(6) + " with live target tracking", ROW_TIME),
                        row("Arm Window", seconds(200) + " total when no target is acquired", ROW_TIME),
                        row("Acquisition Range", blocks(16.0D), ROW_RANGE),
                        row("Targeting", "Expanded aimed-lock region with line of sight", ROW_CONTROL),
                        row("Retry", "Armed M1 samples current aim and reuses the full " + blocks(16.0D) + " expanded acquisition", ROW_CONTROL),
                        row("Damage", damage(40.0F * 2.0F), ROW_DAMAGE),
                        row("Kakashi Branch", "+" + percentIncrease(1.25D) + " damage while you own the Kakashi Uchiha branch", ROW_DAMAGE),
                        row("Control", seconds(40) + " root + jutsu silence after an accepted hit", ROW_CONTROL),
                        row("Impact", "First valid enemy only", ROW_CONTROL),
                        row("Cooldown", requirementCooldown("sasuke_uchiha_chidori"), ROW_TIME)
                });
        // Damage is 7 × 2 = 14 every 10 ticks with a 70 cap, so a target reaches the cap on its
        // fifth accepted pulse.
        register("sasuke_uchiha_chidori_current", "Held lightning released with M1 as a mobile spherical field.", new DetailRow[] {
                row("Cost", requirementCost("sasuke_uchiha_chidori_current"), ROW_COST),
                row("Formation", seconds(12), ROW_TIME),
                row("Arm Window", seconds(200) + " total", ROW_TIME),
                row("Radius", blocks(14.0D), ROW_RANGE),
                row("Expansion", seconds(12), ROW_TIME),
                row("Sustain", seconds(40), ROW_TIME),
                row("Damage", damage(7.0F * 2.0F) + " every " + seconds(10) + ", " + damage(35.0F * 2.0F) + " max per target", ROW_DAMAGE),
                row("Control", seconds(80) + " root + jutsu silence after the first accepted pulse", ROW_CONTROL),
                row("Center", "Follows the mobile caster", ROW_CONTROL),
                row("Targets", "Every valid target in the field", ROW_CONTROL),
                row("Cooldown", requirementCooldown("sasuke_uchiha_chidori_current"), ROW_TIME)
        });
        // Damage is 3.5 × 2 = 7 every 10 ticks with a 70 cap. Reaching the cap takes ten pulses,
        // which is exactly the 100-tick channel.
        register("sasuke_uchiha_chidori_spear", "Held lightning released with M1 as a widened penetrating beam that follows your current look direction.",
                new DetailRow[]{
                        row("Cost", requirementCost("sasuke_uchiha_chidori_spear"), ROW_COST),
                        row("Formation", seconds(12), ROW_TIME),
                        row("Arm Window", seconds(200) + " total", ROW_TIME),
                        row("Range", blocks(32.0D), ROW_RANGE),
                        row("Channel", seconds(100), ROW_TIME),
                        row("Damage", damage(3.5F * 2.0F) + " every " + seconds(10) + ", " + damage(35.0F * 2.0F) + " max per target", ROW_DAMAGE),
                        row("Steering", "Beam follows the caster's current look direction while active", ROW_CONTROL),
                        row("Hit Area", blocks(0.7D) + " collision padding around each target", ROW_RANGE),
                        row("Release", "M1 fires from current aim without requiring a target lock", ROW_CONTROL),
                        row("Penetration", "Can damage every valid enemy intersected by the beam", ROW_CONTROL),
                        row("Contact Slow", trim(30.0D) + "% while damaging pulses connect", ROW_CONTROL),
                        row("Cooldown", requirementCooldown("sasuke_uchiha_chidori_spear"), ROW_TIME)
                });
        // The summon time is read from KirinCastHelper.SPAWN_ANIMATION_TICKS, so this row follows
        // that constant. The other Kirin figures are literals.
        register("sasuke_uchiha_kirin", "Summoned lightning dragon launched at supported ground with M1.", new DetailRow[] {
                row("Cost", amount(200.0D) + " chakra", ROW_COST),
                row("Summon", seconds(KirinCastHelper.SPAWN_ANIMATION_TICKS), ROW_TIME),
                row("Sequence", trim(50.0D) + "% faster synchronized gameplay and animation", ROW_TIME),
                row("Arm Window", "Until M1; other jutsu and stuns do not dismiss it", ROW_TIME),
                row("Aim Range", blocks(34.0D), ROW_RANGE),
                row("Impact Area", blocks(30.0D) + " radius", ROW_RANGE),
                row("Damage", damage(50.0F * 2.0F), ROW_DAMAGE),
                row("Control", seconds(60) + " root + jutsu silence after accepted impact damage", ROW_CONTROL),
                row("Cover", "Solid terrain blocks the strike", ROW_CONTROL),
                row("Cooldown", scaledRequirementCooldown("sasuke_uchiha_kirin"), ROW_TIME)
        });
        registerSharinganDetails();
        // The gaze covers 8 × 8 = 64 surfaces with a 20 × 20 = 400-tick (20 s) root lifetime. The
        // burn runs 10 pulses over 200 ticks, one per second, for 10 × 4 = 40 burn damage.
        register("itachi_amatersu_fireball", "Held Mangekyo gaze that ignites aimed enemies and surfaces.", new DetailRow[] {
                row("Requires", "Active Itachi Mangekyo", ROW_CONTROL),
                row("Cost", requirementCost("itachi_amatersu_fireball"), ROW_COST),
                row("Channel", "Up to " + seconds(5 * 20), ROW_TIME),
                row("Range", blocks(32.0D), ROW_RANGE),
                row("Ignition", damage(10.0F) + " instant", ROW_DAMAGE),
                row("Burn", damage(4.0F) + " x " + 10 + " pulses over " + seconds(200), ROW_DAMAGE),
                row("Surface", "Up to " + (8 * 8) + " gaze surfaces; " + seconds((20 * 20)) + " root lifetime", ROW_RANGE),
                row("Spread", "Up to 2 neighbors each; 192 total cap", ROW_RANGE),
                row("Targeting", "Continuous line of sight", ROW_CONTROL),
                row("Cooldown", scaledRequirementCooldown("itachi_amatersu_fireball"), ROW_TIME)
        });
        register("sasuke_uchiha_flame_control", "Coats a supported sword in black flame for landed melee hits.",
                new DetailRow[] {
                        row("Requires", "Active Sasuke Mangekyo + supported sword", ROW_CONTROL),
                        row("Cost", requirementCost("sasuke_uchiha_flame_control"), ROW_COST),
                        row("Charges", "10 landed hits", ROW_CONTROL),
                        row("Burn", seconds(100), ROW_TIME),
                        row("Damage", damage(1.5F * 2.0F) + " x " + 5 + " pulses", ROW_DAMAGE),
                        row("Stacking", "Re-hits refresh duration", ROW_CONTROL),
                        row("Cooldown", scaledRequirementCooldown("sasuke_uchiha_flame_control"), ROW_TIME)
                });
        // Duration is 10 × 20 = 200 ticks (10 s). Damage is 5 × 3 = 15 every 20 ticks.
        register("sasuke_uchiha_amaterasu_flame_control",
                "Forms a steerable upright tornado from Sasuke's EMS-controlled Amaterasu.", new DetailRow[] {
                row("Requires", "Sasuke Uchiha + active Eternal Mangekyo Sharingan", ROW_CONTROL),
                row("Cost", requirementCost("sasuke_uchiha_amaterasu_flame_control"), ROW_COST),
                row("Duration", seconds(10 * 20), ROW_TIME),
                row("Placement", "Look target up to " + blocks(30.0D), ROW_RANGE),
                row("Area", blocks(15.0D) + " wide x "
                        + blocks(15.0D) + " tall", ROW_RANGE),
                row("Damage", damage(5.0F * 3.0F) + " damage every " + seconds(20), ROW_DAMAGE),
                row("Burn", "Applies the existing owned Amaterasu black-flame burn", ROW_DAMAGE),
                row("Steering", "Hold the cast key; center follows at up to "
                        + blocks(0.65D)
                        + " per tick; release and press again to resume", ROW_CONTROL),
                row("Pull", "Gentle suction allows sprinting out; steer the tornado to keep it on opponents",
                        ROW_CONTROL),
                row("Cooldown", scaledRequirementCooldown("sasuke_uchiha_amaterasu_flame_control")
                        + " after the tornado disappears", ROW_TIME)
        });
        // The invisibility row shows the span between a Genjutsu stat of -20 and 60. The Sasuke
        // genjutsu range row below uses the same two bounds.
        register("uchiha_itachi_crow_genjutsu", "Escape genjutsu with a crow flock feint.", new DetailRow[] {
                row("Cost", amount(100.0D) + " chakra", ROW_COST),
                row("Invisibility", secondsRange(
                        UchihaJutsuCastHelper.getCrowGenjutsuInvisibilityTicksForStat(-20.0D),
                        UchihaJutsuCastHelper.getCrowGenjutsuInvisibilityTicksForStat(60.0D)), ROW_TIME),
                row("Defense", "Immune to jutsu damage while invisible", ROW_DEFENSE),
                row("Cleanse", "Clears custom root/silence/traps", ROW_CONTROL),
                row("Bypass", "Castable while trapped or silenced", ROW_CONTROL),
                row("Scaling", "Duration and cooldown scale with Genjutsu", ROW_CONTROL),
                row("Visual", "Black bird flock feint", ROW_CONTROL),
                row("Cooldown", scalableCooldown("uchiha_itachi_crow_genjutsu", 560), ROW_TIME)
        });
        register("itachi_sharingan_coercion", "Aimed Sharingan genjutsu that suppresses movement, attacks, and healing.",
                new DetailRow[] {
                        row("Requires", "Active Sharingan or Itachi Mangekyo", ROW_CONTROL),
                        row("Cost", amount(100.0D) + " chakra", ROW_COST),
                        row("Range", blocks(16.0D), ROW_RANGE),
                        row("Movement", "3-7% slow (5% equal Genjutsu)", ROW_CONTROL),
                        row("Attack Speed", "Players: 6-14% slow (10% equal Genjutsu)", ROW_CONTROL),
                        row("Healing", "All healing blocked for " + seconds(300), ROW_CONTROL),
                        row("Visual", "3s spinning Sharingan + 1s fade", ROW_CONTROL),
                        row("Cooldown", scalableCooldown("itachi_sharingan_coercion", 380), ROW_TIME)
                });
        register("itachi_crow_clone", "Conceal yourself behind a combat-capable crow clone.", new DetailRow[] {
                row("Requires", "Active Sharingan or Itachi Mangekyo", ROW_CONTROL),
                row("Cost", amount(70.0D) + " chakra", ROW_COST),
                row("Clone", "20 health, copied equipment and player visuals", ROW_DEFENSE),
                row("Concealment", "Until clone death, offense, or " + seconds(200), ROW_TIME),
                row("Death Proc", seconds(100) + " Coercion on recorded attackers", ROW_CONTROL),
                row("Timeout", "Crow burst without Coercion", ROW_CONTROL),
                row("Cooldown", scalableCooldown("itachi_crow_clone", 440), ROW_TIME)
        });
        // fixedCooldown(30 * 20) is 600 ticks, a flat 30 s.
        register("itachi_crow_substitution", "Passive crow replacement for Substitution.", new DetailRow[] {
                row("Requires", "Unlocked + active Sharingan or Itachi Mangekyo", ROW_CONTROL),
                row("Trigger", "Normal Substitution key", ROW_CONTROL),
                row("Origin", "Crow flock replaces log and all smoke", ROW_CONTROL),
                row("Radius", blocks(5.0D), ROW_RANGE),
                row("Root", seconds(60) + " movement-only root", ROW_CONTROL),
                row("Cost", "Normal 4% maximum chakra", ROW_COST),
                row("Cooldown", fixedCooldown(30 * 20), ROW_TIME)
        });
        // The cooldown base is 40 × 20 = 800 ticks (40 s). Root/silence lasts 60 ticks (3 s).
        register("uchiha_sasuke_genjutsu", "Line-of-sight Sharingan stun.", new DetailRow[] {
                row("Cost", amount(110.0D) + " chakra", ROW_COST),
                row("Range", blocks(UchihaJutsuCastHelper.getSasukeGenjutsuRangeForStat(-20.0D)) + " -> " + blocks(UchihaJutsuCastHelper.getSasukeGenjutsuRangeForStat(60.0D)),
                        ROW_RANGE),
                row("Damage", damage(8.0F * 2.0F), ROW_DAMAGE),
                row("Control", seconds(3 * 20) + " root/silence before clash", ROW_CONTROL),
                row("Clash", "+/-" + trim(1.0D) + "% per Genjutsu point vs foe", ROW_CONTROL),
                row("Scaling", "Genjutsu improves lock, cooldown, and clash power", ROW_CONTROL),
                row("Targeting", "Single visible target in an expanded aiming region", ROW_RANGE),
                row("Cooldown", scalableCooldown("uchiha_sasuke_genjutsu", 40 * 20), ROW_TIME)
        });
        // Damage is 3 × 2 = 6 every 10 ticks up to 36 × 2 = 72. That takes twelve pulses, or 120
        // ticks, matching the 6 × 20 duration.
        register("itachi_shackling_stakes", "Eye-contact genjutsu with a victim escape struggle.", new DetailRow[] {
                row("Requires", "Active Sharingan or Mangekyo", ROW_CONTROL),
                row("Cost", amount(200.0D) + " chakra", ROW_COST),
                row("Targeting", "Single visible enemy in an expanded aiming region at 18-24 blocks", ROW_RANGE),
                row("Duration", "Up to " + seconds(6 * 20), ROW_TIME),
                row("Escape", "6-14 correct W/A/S/D prompts", ROW_CONTROL),
                row("Damage", damage(3.0F * 2.0F) + " damage every " + seconds(10) + ", " + damage(36.0F * 2.0F) + " maximum", ROW_DAMAGE),
                row("Control", "Full stun and jutsu silence while trapped", ROW_CONTROL),
                row("Cooldown", scalableCooldown("itachi_shackling_stakes", 38 * 20), ROW_TIME)
        });
        // Each pulse deals 3 × 5 = 15, and 8 pulses deal 120, equal to the 24 × 5 authored base.
        // Eight pulses every 20 ticks span 160 ticks, the same as the 8 × 20 trap. Emergence is 10
        // × 5 = 50 ticks (2.5 s), and the cooldown is 90 × 20 = 1800 ticks (90 s).
        register("itachi_tsukuyomi",
                "Placed Itachi Eternal Mangekyo Genjutsu field with three single-use crosses.", new DetailRow[] {
                row("Requires", "Unlocked and active Eternal Mangekyo Sharingan", ROW_CONTROL),
                row("Cost", requirementCost("itachi_tsukuyomi"), ROW_COST),
                row("Targeting", "Loaded ground within " + blocks(32.0D)
                        + " along the caster's server-side look ray", ROW_RANGE),
                row("Field", blocks(15.0D) + " diameter / " + blocks(7.5D) + " trigger radius", ROW_RANGE),
                row("Emergence", seconds(10 * 5), ROW_TIME),
                row("Capture", seconds(200) + " after emergence; up to "
                        + 3 + " unique hostile players or NPCs", ROW_CONTROL),
                row("Trap", seconds(8 * 20) + " full restraint with no QTE or ordinary cleanse escape",
                        ROW_CONTROL),
                row("Isolation",
                        "Only this session's Tsukuyomi damage can hurt a trapped target",
                        ROW_DEFENSE),
                row("Damage", damage(3.0F * 5.0F) + " x " + 8 + " pulses every "
                        + seconds(20) + ", " + damage(24.0F * 5.0F)
                        + " authored base at equal Genjutsu", ROW_DAMAGE),
                row("Scaling", "Damage only: +/-" + trim(1.0D)
                        + "% per Genjutsu point versus the target; equal Genjutsu cancels to base",
                        ROW_DAMAGE),
                row("Realm", "Red monochrome realm and Itachi swarm are player-victim-only", ROW_CONTROL),
                row("Susanoo", "Player Susanoo is suspended while pinned; exact prior phase restored on normal release", ROW_DEFENSE),
                row("Cooldown", fixedCooldown(90 * 20), ROW_TIME)
        });
        // The (int) cast truncates, so 0.9 × 20 gives 18 ticks. A duration that does not land on a
        // whole tick would be rounded down.
        register("kaguya_finger_bullets", "Held ground hazard that leaves pass-through bone spike patches.", new DetailRow[] {
                row("Start Cost", amount(90.0D) + " chakra", ROW_COST),
                row("Pulse Cost", amount(2.0D) + " chakra per patch", ROW_COST),
                row("Range", blocks(25.0D), ROW_RANGE),
                row("Channel", "Up to " + seconds(80), ROW_TIME),
                row("Field", blocks(3.0D) + " radius, pass-through", ROW_RANGE),
                row("Persist", seconds(100) + " per patch", ROW_TIME),
                row("Damage", damage(4.0F) + " per contact pulse", ROW_DAMAGE),
                row("Bleed", seconds(3 * 20) + " custom health drain", ROW_DAMAGE),
                row("Control", seconds((int) (0.9D * 20.0D)) + " heavy slowness", ROW_CONTROL),
                row("Cooldown", scalableCooldownRange("kaguya_finger_bullets", 180, 320), ROW_TIME)
        });
        // Helper calls and direct registrations are interleaved, and the map keeps insertion
        // order. Moving a call therefore changes iteration order.
        registerKaguyaModeDetails();
        registerAkimichiDetails();
        registerSaiDetails();
        registerAcademyDetails();
        registerKurenaiDetails();
        registerTayuyaDetails();
        registerTentenDetails();
        registerHyugaGentleFistDetails();
        registerInuzukaDetails();
        registerLeeDetails();
        registerObitoDetails();
        registerKakashiDetails();
        registerNamikazeDetails();
        // Damage is 2.5 × 2 = 5, and the bleed lasts 180 ticks (9 s).
        register("kaguya_otsutsuki_ash_killing_bone", "Piercing bone projectile that applies Kaguya bleed.",
                new DetailRow[] {
                        row("Cost", amount(500.0D) + " chakra", ROW_COST),
                        row("Damage", damage(2.5F * 2.0F), ROW_DAMAGE),
                        row("Bleed", seconds(180) + " custom health drain", ROW_DAMAGE),
                        row("Travel", "No gravity projectile", ROW_RANGE),
                        row("Cooldown", scalableCooldown("kaguya_otsutsuki_ash_killing_bone", 200), ROW_TIME)
                });
        register("kaguya_otsutsuki_yomotsu_hirasaka",
                "Portal projectile that teleports the caster to its block impact.", new DetailRow[] {
                        row("Cost", amount(100.0D) + " chakra", ROW_COST),
                        row("Impact", "Caster teleport", ROW_CONTROL),
                        row("Projectile", damage(2.5F * 2.0F) + " contact damage", ROW_DAMAGE),
                        row("Travel", "No gravity projectile", ROW_RANGE),
                        row("Cooldown", scalableCooldown("kaguya_otsutsuki_yomotsu_hirasaka", 200), ROW_TIME)
                });
        // 25 needles × 5 damage is 125 if every needle lands. The spread shows 15 × 2 = 30.
        register("kaguya_otsutsuki_rabbit_hair_needle", "Rapid no-gravity bone needle barrage.",
                new DetailRow[] {
                        row("Cost", amount(30.0D) + " chakra", ROW_COST),
                        row("Shots", "25 needles", ROW_DAMAGE),
                        row("Damage", damage(2.5F * 2.0F) + " per needle", ROW_DAMAGE),
                        row("Spread", trim(15.0D * 2.0D) + " inaccuracy", ROW_RANGE),
                        row("Travel", "No gravity projectile", ROW_RANGE),
                        row("Cooldown", scalableCooldown("kaguya_otsutsuki_rabbit_hair_needle", 200), ROW_TIME)
                });
        // The cooldown is written as seconds(80 * 20), 1600 ticks (80 s), directly in ticks rather
        // than through a cooldown helper. That matches the row calling it fixed.
        register("red_hair_uzumaki_heal_bite",
                "Unlocked passive: a village teammate heals by melee-hitting you.", new DetailRow[] {
                row("Trigger", "Teammate punch, sword, or Epic Fight basic attack; no equipped slot or button press", ROW_CONTROL),
                row("Protection", "Your Village PvP Protection must be ON; teammate's toggle does not matter", ROW_WARNING),
                row("Cost", amount(75.0D) + " chakra on heal", ROW_COST),
                row("Surcharge", "+" + amount(10.0D)
                        + " chakra at low target health", ROW_COST),
                row("Heal", medicalHealingRange(50.0F,
                        100.0F), ROW_DEFENSE),
                row("Scaling", "+" + trim(1.5D)
                        + "% per caster Medical point to 20 (then 1% to 40, 0.5% after); recipient Medical does not stack", ROW_DEFENSE),
                row("Caster", seconds(30) + " exhaustion", ROW_WARNING),
                row("Cooldown", seconds(80 * 20) + " fixed per owner, shared by all teammates", ROW_TIME)
        });
        // The two cooldowns use base ticks of 720 on hit and 400 on miss (36 s and 20 s).
        // Extraction is held for 1200 ticks (60 s). The jinchuriki tether lasts 400 ticks (20 s),
        // matching the 20 s tethers named in the Hunt seal row.
        register("red_hair_uzumaki_sealing_chains",
                "Tracking chains pull enemies and steal chakra. Jinchuriki stay tethered; four selected ANBU can extract a hunted beast.",
                new DetailRow[] {
                row("Cost", amount(100.0D) + " chakra", ROW_COST),
                row("Range", blocks(30.0D), ROW_RANGE),
                row("Targeting", "Visible hostile in the forward aiming cone; jinchuriki take priority", ROW_CONTROL),
                row("Startup", seconds(4), ROW_TIME),
                row("Travel", seconds(8), ROW_TIME),
                row("Damage", damage(20.0F) + " once on accepted hit", ROW_DAMAGE),
                row("Jinchuriki", "10x damage against lore-assigned holders, including cloak off; 2x hit cooldown. Eligible low-health hunt hits use protected small damage",
                        ROW_DAMAGE),
                row("Tracking", "Predictive pursuit with 10% weaker turning and movement prediction than Rasenshuriken",
                        ROW_CONTROL),
                row("Seal", "One random equipped key (1-6) for 30s per attacker; up to four distinct keys. Bar swaps do not bypass seals",
                        ROW_CONTROL),
                row("Pull", "Collision-safe pull to " + blocks(1.75D)
                        + " in front of the caster, with up to "
                        + seconds(40)
                        + " to close the gap", ROW_CONTROL),
                row("Control",
                        seconds(60)
                                + " enemy root/silence", ROW_CONTROL),
                row("Jin tether", seconds(400)
                        + " from impact, with visible wraps and a gentle pull that grows closer to the caster and compensates for Agility/form speed",
                        ROW_CONTROL),
                row("Escape", "Run directly away to weaken the pull; reaching "
                        + blocks(40.0D)
                        + " breaks that tether. Walls or losing the caster also break it", ROW_CONTROL),
                row("Hunt seal", "During an active hunt, four distinct selected attacking-village ANBU must land Chains at or below 10% HP, with all four 20s tethers active together",
                        ROW_CONTROL),
                row("Sealing hit", "Eligible low-health hunt hits deal at most 0.1 damage or 1% of current HP, whichever is lower; they cannot kill the holder",
                        ROW_DAMAGE),
                row("Extraction", "Maintain the same four tethers for "
                        + seconds(1200)
                        + "; the jin is immobile/silenced as beast textures and colors flow along the chains",
                        ROW_TIME),
                row("Capture", "Completed extraction sends the exact hunted beast to that village's Kage panel. Killing or disconnecting the jin does not capture it",
                        ROW_CONTROL),
                row("Drain", trim(10.0D)
                        + "% of current target chakra once; actual drain transfers to caster (max-capped)",
                        ROW_COST),
                row("Miss", "No self-control penalty", ROW_CONTROL),
                row("Cooldown", scaledCooldownForTicks("red_hair_uzumaki_sealing_chains",
                        720) + " hit / "
                        + scaledCooldownForTicks("red_hair_uzumaki_sealing_chains",
                        400) + " miss", ROW_TIME)
        });
        // Cost is 2 × 10 = 20 chakra plus 0.5 × 10 = 5 per extra clone, so ten clones cost 20 + 9
        // × 5 = 65. Clones mature after 200 ticks (10 s).
        register("naruto_uzumaki_multi_shadow_clone", "Hold to create fragile clones; mature clones can cast an owner hotbar jutsu.",
                new DetailRow[] {
                        row("Cost", amount(2.0D * 10.0D) + " + " + amount(0.5D * 10.0D)
                                + " per extra clone", ROW_COST),
                        row("Hold", "+1 clone / 8 ticks", ROW_TIME),
                        row("Max", "10 active clones", ROW_CONTROL),
                        row("Mature", seconds(200) + " then recast commands a clone", ROW_TIME),
                        row("Durability", "3 hits, vanishes on final hit", ROW_WARNING),
                        row("Cooldown", scalableCooldown("naruto_uzumaki_multi_shadow_clone", 200)
                                + " spawn / " + fixedCooldown(200) + " command", ROW_TIME)
                });
        // Contact damage is 75 × 0.375 = 28.125 and burst damage is 75 × 1.125 = 84.375, which sum
        // to the literal 112.5 total. That total is not derived, so it must be updated if the base
        // or the ratios change. (int)(0.3 × 20) comes to 6 ticks.
        register("naruto_uzumaki_rasengan",
                "Persistent hand-held chakra finisher that lunges toward an aimed enemy when formed.",
                new DetailRow[] {
                        row("Cost", amount(15.0D * 10.0D) + " chakra", ROW_COST),
                        row("Charge", seconds(3 * 20), ROW_TIME),
                        row("Lunge", seconds((int) (0.3D * 20.0D)) + " live-target tracking over "
                                + blocks(8.0D * 2.0D), ROW_CONTROL),
                        row("Fallback", "An armed M1 samples current aim, then reuses the same expanded "
                                + blocks(8.0D * 2.0D) + " acquisition and launches without a melee hit",
                                ROW_CONTROL),
                        row("Damage", damage((50.0F * 3.0F / 2.0F) * 0.375F) + " contact + "
                                + damage((50.0F * 3.0F / 2.0F) * 1.125F) + " burst ("
                                + damage(112.5F) + " total)", ROW_DAMAGE),
                        row("Control", seconds(16) + " hold then launch", ROW_CONTROL),
                        row("Cooldown", scalableCooldown("naruto_uzumaki_rasengan", 44 * 20)
                                + " after hit", ROW_TIME)
                });
        // 80 burst + 8 × 20 pulses is 240 damage if all land. The vortex is 6 × 2 = 12 blocks for
        // 80 ticks (4 s).
        register("naruto_uzumaki_rasenshuriken",
                "Form a left-hand Rasengan, infuse wind, then press M1 to throw a homing Rasenshuriken.",
                new DetailRow[] {
                row("Cost", amount(35.0D * 10.0D) + " chakra", ROW_COST),
                row("Charge", "1s Rasengan + 2s wind infusion; hold until M1", ROW_TIME),
                row("Flight", "Half Namikaze kunai speed; 64-block targeting; 5s lifetime", ROW_CONTROL),
                row("Vortex", blocks(6.0D * 2.0D) + " radius for " + seconds(4 * 20), ROW_CONTROL),
                row("Damage", damage(80.0F) + " burst + 8 x "
                        + damage(20.0F) + " pulses", ROW_DAMAGE),
                row("Control", "Pulls enemies inward; they can still attack and use jutsu", ROW_CONTROL),
                row("Cooldown", scalableCooldown("naruto_uzumaki_rasenshuriken", 90 * 20)
                        + " on throw or cancellation", ROW_TIME)
        });
        // Must stay after every other registration so that the validation on the next line sees
        // every entry.
        registerUnavailableModeAndDojutsuDetails();
        // Runs last in the static block. If it throws, class initialisation fails as noted at the
        // top of this block.
        validateModeAndDojutsuCoverage();
    }
}
