/*
 * Builds an ordered table, once when the class initialises, that maps jutsu requirement ids to
 * display details. Each detail holds a summary, labelled rows that each carry a colour key, and a
 * flag saying whether a runtime cast handler exists. The static block registers entries directly
 * and through grouped helper methods. Many rows take costs, cooldowns, stat gates and balance
 * figures from the requirement registry and balance classes. The last two steps fill in, then
 * check, every mode and dojutsu requirement against the cast registry. Callers read entries
 * through get and all, and three project methods build new, unregistered details for forge upgrade
 * tiers from a registered base entry.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.AsuraBalance;
import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.jutsu.StaticForceCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import java.util.HashSet;
import java.util.Set;
import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoChargeBalance;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeCatalog;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeDefinition;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeCatalog;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDefinition;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDisplay;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.minecraft.util.text.TranslationTextComponent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import net.mcreator.iceeramen.systems.jutsu.TayuyaClanMath;
import net.mcreator.iceeramen.systems.jutsu.HyugaNejiMoves;
import net.mcreator.iceeramen.systems.jutsu.LeeClanMath;
import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsuMath;
import net.mcreator.iceeramen.systems.jutsu.TentenTwinRisingDragonsMath;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastStageOneBalance;

/**
 * All state is static and is filled while the class initialises. Only the static block and the
 * helpers it calls use register, which is private. The project methods return new objects and
 * store nothing, so the table never changes after loading.
 */
public final class JutsuAbilityDetailRegistry {

    /**
     * An immutable value describing one requirement id. The summary is never null and getRows
     * cannot be used to change stored rows. Only registerUnavailableModeAndDojutsuDetails sets
     * runtimeActive to false; projected details copy the flag from their base. The coverage check
     * at the end of class initialisation compares this flag with the cast registry for every mode
     * and dojutsu requirement.
     */
    public static final class AbilityDetail {
        private final String summary;
        private final List<DetailRow> rows;
        private final boolean runtimeActive;

        /**
         * Private, so details come only from register and the three project methods. Each of them
         * passes a row list that it built itself.
         */
        private AbilityDetail(String summary, List<DetailRow> rows, boolean runtimeActive) {
            this.summary = summary == null ? "" : summary;
            // The rows are copied before being wrapped. Later changes to the caller's list, such
            // as the working lists in the project methods, cannot reach the stored detail, and the
            // wrapper makes the stored list read-only.
            this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
            this.runtimeActive = runtimeActive;
        }

        public String getSummary() {
            return this.summary;
        }

        public List<DetailRow> getRows() {
            return this.rows;
        }

        /**
         * Every explicit registration goes through the shorter register overload, which passes
         * true. An explicit detail for a mode or dojutsu requirement that has no cast handler
         * therefore makes validateModeAndDojutsuCoverage throw.
         */
        public boolean isRuntimeActive() {
            return runtimeActive;
        }
    }

    /**
     * One labelled line of a detail. A null label or value becomes an empty string, but register
     * still rejects any row whose label or value is blank. The colour key is kept as a plain
     * string.
     */
    public static final class DetailRow {
        private final String label;
        private final String value;
        private final String colorKey;

        private DetailRow(String label, String value, String colorKey) {
            this.label = label == null ? "" : label;
            this.value = value == null ? "" : value;
            // Null and empty keys both become "neutral". Any other string is stored exactly as
            // given, with no check against the ROW_ constants, so an unrecognised key passes
            // through unchanged.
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
     * Keyed by requirement id and kept in insertion order, so all() iterates in the order the
     * static block registered entries. This field must stay declared above the static block.
     * Static initialisers run from top to bottom, so if it were declared below, register would
     * find it still null.
     */
    private static final Map<String, AbilityDetail> DETAILS = new LinkedHashMap<>();
    private static final String JUTSU_FORGE_PROGRESSION_LANG_PREFIX = "progression.iceeramen.jutsu_forge.";
    private static final String JUTSU_FORGE_DAMAGE_LANG_PREFIX = "screen.iceeramen.jutsu_forge.damage.";
    private static final String JUTSU_FORGE_DAMAGE_SUFFIX_LANG_PREFIX = "screen.iceeramen.jutsu_forge.damage_suffix.";
    /**
     * Many rows pass these same words ("cost", "time", "control" and so on) as string literals
     * instead of using the constants. The constant values must therefore stay equal to those
     * literals, or two spellings of the same colour would appear.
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
        // Registration order affects only the iteration order of all() and which of two clashing
        // ids throws first, because register rejects a second entry for any id.
        // registerBasicNatureDetails also registers Rock Armor from inside its own list.
        registerBasicNatureDetails();
        registerAdvancedReleaseDetails();

        // amount passes a figure through the base move cost scaling in JutsuCombatService before
        // printing it. seconds takes ticks, so 30 and 70 print as "1.5 sec" and "3.5 sec".
        // scalableCooldown prints the 150-tick base as scaled by the stat that the registered
        // requirement names, evaluated at a stat value of 0.
        register("nara_shadow_possession", "Steerable shadow trap.", new DetailRow[] {
                row("Cost", amount(70.0D) + " chakra", ROW_COST),
                row("Range", blocks(25.0D), ROW_RANGE),
                row("Travel", seconds(30), ROW_TIME),
                row("Control", "Target " + seconds(70) + " root/silence", ROW_CONTROL),
                row("Miss", "No self-control penalty", ROW_CONTROL),
                row("Cooldown", scalableCooldown("nara_shadow_possession", 150), ROW_TIME),
                row("Damage", "None", ROW_DAMAGE)
        });
        // Six pulses times 4.1666665F gives a float within a hair of 25. damage hands it to trim,
        // which prints any value within 0.001 of a whole number as that integer, so the row reads
        // "25 total DoT".
        int stranglePulses = 6;
        float strangleDamage = stranglePulses * 4.1666665F;

        // trim(35.00000238418579D) prints "35" for the same reason, so the combo row reads "+35%
        // after possession".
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
        // Unlike amount, rawAmount prints its argument as written with no cost scaling. The
        // per-pulse drain and return figures therefore appear exactly as authored, while the
        // per-second cost is scaled. The cooldown range scales its two tick bounds, 200 and 360,
        // separately at a stat value of 0.
        register("shino_aburame_kikaichu_sphere", "Channeled aim-following insect swarm.", new DetailRow[] {
                row("Cost", amount(40.0D) + " chakra per sec", ROW_COST),
                row("Range", blocks(24.0D), ROW_RANGE),
                row("Channel", "Up to " + seconds(80), ROW_TIME),
                row("Player Drain", rawAmount(32.0D) + " chakra per pulse", ROW_COST),
                row("Caster Return", rawAmount(16.0D) + " chakra per full pulse", ROW_COST),
                row("NPC Damage", damage(8.0F) + " per pulse", ROW_DAMAGE),
                row("Cooldown", scalableCooldownRange("shino_aburame_kikaichu_sphere", 200, 360), ROW_TIME)
        });
        // blocks(8.0D) prints "8 blocks" and seconds(100) prints "5 sec". The per-pulse drain and
        // return figures are again raw, while the up-front cost goes through amount.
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
        // Each helper registers its own group of ids, in the order written here. Several helpers
        // build rows from the requirement registry, so those ids must already be registered there
        // when this class loads, or requireRequirement throws.
        registerSmokeFormDetail();
        registerTailedBeastStageOneDetail();
        registerTenseiganDetail();
        registerTenseiganChakraModeDetail();
        registerTenseiganRebirthDetails();
        registerRinneganDetail();
        registerRinneganPathDetails();
        // Both ranges multiply the same 14-block base, giving 28 blocks normally and 42 on the
        // Deva Path. Pull limits of 20 and 30 ticks print as "1 sec" and "1.5 sec", and the
        // 60-tick hold prints as "3 sec".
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
        // The normal radius is the literal 12 x 3 = 36 blocks. The Deva radius and expansion time
        // come from RinneganJutsuCastHelper at charge 5 with the Deva flag set. Damage runs from
        // the helper's charge-1 value up to 30 x 3 x 2 = 180. The Deva range multiplies both ends
        // by 1.20F; 180 x 1.2 in float lands a fraction above 216, which trim prints as "216".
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
        // 8 x 3 = 24 blocks of range. The 4-tick startup prints as "0.2 sec", travel and pull each
        // as "1 sec", and the stun as "2 sec" at a hold distance of 1.75 blocks.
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
        // Both chakra rows go through amount: activation is 30 x 2 and upkeep is 6 x 10 per
        // second, so both start from a base of 60 before scaling. The 200-tick limit prints as "10
        // sec".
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
        // fixedCooldown converts 60 x 20 = 1200 ticks straight to "60 sec" with no stat scaling
        // and no registry lookup. By contrast, scalableCooldown throws if its id is not a
        // registered requirement.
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
        // rawAmount shows the 350 cost as written. percentValue(0.50D) prints "50%" and
        // percentValue(0.80D) prints "80%". The 50-tick cast prints as "2.5 sec", the pulse count
        // 10 is joined as a plain int, and the 1800-tick cooldown is fixed at "90 sec".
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
        // The 160 maximum is a separate literal from the 40-per-pass figure, so editing one does
        // not change the other. seconds(30) and seconds(10) print "1.5 sec" and "0.5 sec", and the
        // cooldown is a fixed 60 sec.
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
        // registerSageModeDetails loops over every SageModeSystem definition, so a definition
        // added there produces an entry here without any change to this class.
        registerSusanooDetails();
        registerSageModeDetails();
        registerKageClanDetails();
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
        // The cooldown row appends " after channel" to a 480-tick base scaled at a stat value of
        // 0. seconds(120) prints "6 sec" and seconds(4) prints "0.2 sec".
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
        // The Risk row passes "warning" explicitly. defaultRowColor would give the same colour for
        // that label, but the three-argument row never consults it. The arm window prints as "5
        // sec" and the counter-stun as "3 sec".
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
        // Registers the same Byakugan rows under two ids; only the Variant row differs.
        registerByakuganDetails();
        // Per-shot damage is 10 x 2 = 20. The 160-tick arm window prints as "8 sec", and the
        // cooldown row scales a 100-tick base, with " after stance" appended.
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
        // Cost and cooldown are read from the registered requirement rather than written here, so
        // these rows follow any change to its chakra cost or cooldown ticks.
        // percentIncrease(1.25D) yields "25%", and the leading "+" makes it "+25%". Damage prints
        // as 40 x 2 = 80.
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
        // Pulses deal 7 x 2 = 14 every 10 ticks ("0.5 sec") against a cap of 35 x 2 = 70 per
        // target. Formation takes 12 ticks ("0.6 sec") and the arm window 200 ticks ("10 sec").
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
        // Each pulse deals 3.5 x 2 = 7 against the same cap of 70. blocks(0.7D) prints "0.7
        // blocks", because only a value within 0.001 of 1 takes the singular "block".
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
        // The summon time reads KirinCastHelper's animation tick constant, so it follows that
        // constant. Damage prints 50 x 2 = 100, and the cooldown is the registry cooldown scaled
        // at a stat value of 0.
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
        // Registers the base, alias and Mangekyo Sharingan ids through one shared row builder.
        registerSharinganDetails();
        // The 5 x 20 = 100-tick channel limit prints as "5 sec". The surface count is the int
        // product 8 x 8 = 64. The root lifetime of 20 x 20 = 400 ticks prints as "20 sec". The
        // burn is ten pulses of 4 over 200 ticks, shown as "10 sec".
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
        // Each burn pulse deals 1.5 x 2 = 3, and five pulses fit in the 100-tick ("5 sec") burn.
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
        // Damage is 5 x 3 = 15 every 20 ticks ("1 sec"). The 10 x 20 = 200-tick duration prints as
        // "10 sec", and steering uses blocks(0.65D), giving "0.65 blocks" per tick.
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
        // Invisibility spans the helper's tick count at stat -20 and at stat 60, printed low stat
        // first as "a sec - b sec". The cooldown scales a 560-tick base.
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
        // Only the chakra cost is computed; the slow percentages are fixed text. The 300-tick
        // healing block prints as "15 sec".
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
        // The 200-tick concealment prints as "10 sec" and the death-triggered coercion as "5 sec".
        // The clone health is text, not a computed figure.
        register("itachi_crow_clone", "Conceal yourself behind a combat-capable crow clone.", new DetailRow[] {
                row("Requires", "Active Sharingan or Itachi Mangekyo", ROW_CONTROL),
                row("Cost", amount(70.0D) + " chakra", ROW_COST),
                row("Clone", "20 health, copied equipment and player visuals", ROW_DEFENSE),
                row("Concealment", "Until clone death, offense, or " + seconds(200), ROW_TIME),
                row("Death Proc", seconds(100) + " Coercion on recorded attackers", ROW_CONTROL),
                row("Timeout", "Crow burst without Coercion", ROW_CONTROL),
                row("Cooldown", scalableCooldown("itachi_crow_clone", 440), ROW_TIME)
        });
        // fixedCooldown(30 x 20) prints "30 sec". The 5-block radius and the 60-tick ("3 sec")
        // root are the only other formatted values.
        register("itachi_crow_substitution", "Passive crow replacement for Substitution.", new DetailRow[] {
                row("Requires", "Unlocked + active Sharingan or Itachi Mangekyo", ROW_CONTROL),
                row("Trigger", "Normal Substitution key", ROW_CONTROL),
                row("Origin", "Crow flock replaces log and all smoke", ROW_CONTROL),
                row("Radius", blocks(5.0D), ROW_RANGE),
                row("Root", seconds(60) + " movement-only root", ROW_CONTROL),
                row("Cost", "Normal 4% maximum chakra", ROW_COST),
                row("Cooldown", fixedCooldown(30 * 20), ROW_TIME)
        });
        // The range prints the helper's value at stat -20, then an arrow, then its value at stat
        // 60. Damage is 8 x 2 = 16, the 3 x 20 = 60-tick lock prints as "3 sec", and the cooldown
        // base is 40 x 20 = 800 ticks before scaling.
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
        // Damage ticks at 3 x 2 = 6 every "0.5 sec", up to 36 x 2 = 72. The 6 x 20 = 120-tick
        // duration prints as "6 sec", and the cooldown base is 38 x 20 = 760 ticks.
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
        // The 10 x 5 = 50-tick emergence prints as "2.5 sec", and capture lasts 200 ticks ("10
        // sec"). Damage prints 3 x 5 = 15 per pulse over 8 pulses, plus a 24 x 5 = 120 base. The
        // cooldown is a fixed 90 x 20 = 1800 ticks, shown as "90 sec" with no stat scaling.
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
        // (int)(0.9D * 20.0D) truncates to 18 ticks, which prints as "0.9 sec". The start cost and
        // the per-patch cost both go through amount, and the cooldown range scales 180 and 320
        // ticks separately.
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
        // Clan and mode groups. Each helper registers only its own ids, and none of them may reuse
        // an id registered earlier.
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
        // Damage is 2.5 x 2 = 5, and the 180-tick bleed prints as "9 sec".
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
        // The spread row prints trim(15 x 2) = "30" followed by " inaccuracy". Each of the 25
        // needles deals 2.5 x 2 = 5.
        register("kaguya_otsutsuki_rabbit_hair_needle", "Rapid no-gravity bone needle barrage.",
                new DetailRow[] {
                        row("Cost", amount(30.0D) + " chakra", ROW_COST),
                        row("Shots", "25 needles", ROW_DAMAGE),
                        row("Damage", damage(2.5F * 2.0F) + " per needle", ROW_DAMAGE),
                        row("Spread", trim(15.0D * 2.0D) + " inaccuracy", ROW_RANGE),
                        row("Travel", "No gravity projectile", ROW_RANGE),
                        row("Cooldown", scalableCooldown("kaguya_otsutsuki_rabbit_hair_needle", 200), ROW_TIME)
                });
        // The heal row comes from medicalHealingRange with a base of 50 and a ceiling of 100. The
        // cooldown is plain text built from 80 x 20 = 1600 ticks ("80 sec") with no stat scaling.
        // trim(1.5D) prints "1.5" in the scaling row.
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
        // The hit and miss cooldowns both scale with this requirement's stat at 0, applied to
        // bases of 720 and 400 ticks. The pull, tether and extraction windows print 40, 400 and
        // 1200 ticks as 2, 20 and 60 sec, and trim(10.0D) prints the drain as "10".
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
        // The cost row shows the scaled figures for 2 x 10 = 20 and 0.5 x 10 = 5. The spawn
        // cooldown scales with the stat, while the command cooldown is a fixed 200 ticks ("10
        // sec").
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
        // Contact damage is 50 x 3 / 2 x 0.375 = 28.125 and burst damage is 75 x 1.125 = 84.375.
        // trim rounds both to two places, giving 28.13 and 84.38, while the total is the separate
        // literal 112.5. The lunge lasts (int)(0.3 x 20) = 6 ticks ("0.3 sec") over 8 x 2 = 16
        // blocks.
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
        // The cost base is 35 x 10 = 350 before scaling. The vortex is 6 x 2 = 12 blocks wide in
        // radius for 4 x 20 = 80 ticks ("4 sec"), and the cooldown base is 90 x 20 = 1800 ticks.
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
        // Must run after every explicit registration, because it only fills mode and dojutsu ids
        // that still lack a detail. A later explicit register call for such an id would then throw
        // as a duplicate.
        registerUnavailableModeAndDojutsuDetails();
        // Runs last. Any exception thrown here or earlier in this block reaches the first user of
        // the class as an ExceptionInInitializerError, and the class then stays unusable for the
        // rest of the run.
        validateModeAndDojutsuCoverage();
    }

	private JutsuAbilityDetailRegistry() {
	}

	/**
	 * The movement row prints StatusController's speed bonus for argument 0 as a percentage.
	 * percentFromScale(0.65) prints (1 - 0.65) x 100 = "35%". Duration runs from 600 ticks ("30
	 * sec") to ModeMasterySystem's mastery-5 figure. The cooldown range scales 280 and 520 ticks
	 * separately.
	 */
	private static void registerSmokeFormDetail() {
		register("iburi_smoke_form",
				"Timed Iburi smoke-body mode with speed, a damaging aura, broad resistance, and a wind weakness.",
				row("Requirements", registeredRequirements("iburi_smoke_form"), "control"),
				row("Activation", activationCost("iburi_smoke_form"), "cost"),
				row("Upkeep", "None", "cost"),
				row("Movement Speed", percentBonus(StatusController.getMovementSpeedBonus(0)), "control"),
				row("Damage Resistance",
						percentFromScale(0.65) + " against non-wind damage",
						"defense"),
				row("Wind Weakness",
						"+" + trim(50.0)
								+ "% wind damage taken (x" + trim(1.5) + ")",
						"warning"),
				row("Aura Damage", damage(2.0F)
						+ " every " + seconds(10)
						+ " within " + blocks(2.75), "damage"),
				row("Duration",
						secondsRange(600,
								ModeMasterySystem.getSmokeFormDurationTicks(5))
								+ " at mastery 0 -> 5",
						"time"),
				row("Cooldown", scaledCooldownRangeForTicks("iburi_smoke_form",
						280,
						520)
						+ " after ending; varies with active time", "time"),
				row("Compatibility", "Exclusive with other mode-slot transformations; can coexist with active dojutsu, Susanoo, and Rock Armor",
						"control"));
	}

	private static void registerTailedBeastStageOneDetail() {
		// Registers tailed_beast_stage_1 through tailed_beast_stage_3 from one template. Only the
		// summary and the Requires, Appearance and Bomb Damage rows change with the stage. Every
		// stage's Activation row reads the stage 1 requirement's cost, so that id must be
		// registered.
		for (int stage = 1; stage <= 3; stage++) {
			// In the Bomb Damage row the conditional operator binds more loosely than +. The "
			// base before mode/stat bonuses..." suffix therefore joins only the stage 2 and stage
			// 3 texts, and stage 1 shows its availability sentence alone.
			register("tailed_beast_stage_" + stage,
					"Stage " + stage + " tailed beast form. Activation starts with a red cloak, two ears and one animated tail; "
							+ "bonuses grow with beast rank, visible tails and stage.",
					row("Requires", "Lore-assigned selected beast; "
							+ (stage == 1 ? "Stage 1 at 0 mastery hours"
							: stage == 2 ? "Stage 2 at 20 mastery hours"
							: "Stage 3 at 50 mastery hours"), "control"),
					row("Collection", "Select any lore-assigned Tailed Beast; 1-tail is weakest, 9-tail strongest",
							"control"),
					row("Appearance", stage == 1
							? "Shared red cloak, two ears, and one animated tail initially"
							: "Full beast body replacement",
							"control"),
					row("Control", "Advance Form (=); Shift reverses. Bomb movement unlocks at the 4-second"
							+ " shot; attacks recover through 5.6 seconds", "control"),
					row("Activation", activationCost("tailed_beast_stage_1"), "cost"),
					row("Upkeep", "None", "cost"),
					row("Melee Damage", "x5"
							+ " baseline, matching max Multi-Size; +0.05"
							+ " per beast rank, +0.10"
							+ " per extra tail, +0.25"
							+ " per later stage (maximum x6.7)", "damage"),
					row("Jutsu Damage", "x1.35"
							+ " baseline, matching Perfect Susanoo; +0.005"
							+ " per beast rank, +0.005"
							+ " per extra tail, +0.035"
							+ " per later stage (maximum x1.50). Applies after ordinary offensive "
							+ "modifiers, including to the bomb", "damage"),
					row("Damage Resistance", "60%"
							+ " baseline, matching Perfect Susanoo; +0.5"
							+ " percentage points per beast rank and extra tail, +2"
							+ " points per later stage", "defense"),
					row("Health Bonus", "+20"
							+ "% Fortitude-derived baseline; +1"
							+ " point per beast rank and extra tail, +3"
							+ " points per later stage", "defense"),
					row("Movement Speed", "+150"
							+ "% baseline (x2.5); +1"
							+ " point per beast rank, +2"
							+ " points per extra tail, +5"
							+ " points per later stage", "control"),
					row("Growth", "Repeated-tail stage changes still improve every bonus. Reverse removes only that step; health percentage is preserved", "control"),
					row("Bomb Chakra", "1000 base; normal cost modifiers apply", "cost"),
					row("Bomb Cooldown", "180 seconds base"
							+ ", shared across beasts and forms, retained after interruption, death and logout", "time"),
					row("Bomb Damage", stage == 1 ? "Available in Stage 2, Stage 3 and Full Beast Form"
							: (stage == 2 ? "300 center / 100 edge"
							: "400 center / 133.33 edge")
							+ " base before mode/stat bonuses; one impact; 12-block radius", "damage"),
					row("Duration", "1 minute at 0h to 30 minutes"
							+ " at 100h for every beast. Snapshotted at activation, shared across form changes",
							"time"),
					row("Mastery", "Alive online transformation time; +1"
							+ "h for enemy-village player deaths, once per victim per rolling 24h. Full Beast Form at 100"
							+ "h for every beast. Ownership loss resets mastery", "control"),
					row("Cooldown", "20s to 10m"
							+ " base after every exit; one-third of the activation session limit, normal modifiers apply, "
							+ "persists through death/relog", "time"),
					row("Compatibility",
							"Exclusive with other mode-slot transformations; can coexist with active dojutsu, Susanoo, and Rock Armor",
							"control"));
		}
		// The activation text is the stage 1 cost with "; advancing adds no charge" appended. All
		// other rows are fixed text and are not computed from a balance class.
		register("tailed_beast_mode",
				"Full Beast Form replaces the player with the selected beast's complete body. Available for all nine beasts.",
				row("Requires", "Lore-assigned selected beast and 100"
						+ " mastery hours; no JP, level, stat or mission requirement", "control"),
				row("Control", "Advance Form (=) after the final Stage 3 step; Shift reverses. Activation still starts at Stage 1. Normal movement resumes on bomb release", "control"),
				row("Activation", activationCost("tailed_beast_stage_1")
						+ "; advancing adds no charge", "cost"),
				row("Upkeep", "None", "cost"),
				row("Melee Damage", "x6.75 Shukaku to x7.95 Kurama; final Stage 3 value +1.25", "damage"),
				row("Jutsu Damage", "x1.595 Shukaku to x1.675 Kurama; final Stage 3 value +0.175"
						+ ". Applies after offensive stats, including to the bomb; remains separate from melee", "damage"),
				row("Damage Resistance", "74% Shukaku to 82% Kurama; final Stage 3 value +10"
						+ " percentage points. Existing damage bypasses and defenses remain", "defense"),
				row("Health Bonus", "+41% Shukaku to +57"
						+ "% Kurama of Fortitude-derived health; final Stage 3 bonus +15"
						+ " percentage points. Cycling preserves health percentage", "defense"),
				row("Movement Speed", "x2.85 Shukaku to x3.09 Kurama; final Stage 3 speed bonus +25"
						+ " percentage points", "control"),
				row("Bomb Damage", "400 center / 133.33 edge base, quadratic falloff in a 36-block"
						+ " radius; one impact. No damaging aftermath or terrain changes", "damage"),
				row("Bomb Chakra", "1000 base; normal cost modifiers apply", "cost"),
				row("Bomb Cooldown", "180 seconds base"
						+ ", shared across beasts and forms; retained through interruption, death and logout", "time"),
				row("Duration", "30-minute maximum session at 100"
						+ "h; the activation's existing timer continues across stages", "time"),
				row("Cooldown", "10-minute base exit cooldown at 100"
						+ "h before normal modifiers; shared across all forms and beasts", "time"),
				row("Mastery", "100h cap for every beast. Existing mastery is preserved; the final 20"
						+ "h must be earned. Hunt transfers reset the captured beast to 0h", "control"));
	}

	private static void registerTenseiganDetail() {
		// percentBonus(0.27) prints "+27%" and percentBonus(0.2) prints "+20%". The cooldown is
		// the requirement's registered cooldown scaled at a stat value of 0, followed by " after
		// deactivation only".
		register("tenseigan", "Roll-earned Tenseigan dojutsu with exact movement and offensive multipliers.",
				row("Requires", "Hyuga clan, 2"
						+ " lifetime Hyuga roll awards, and Genjutsu 15", "control"),
				row("Acquisition", "Automatically earned at 2 Hyuga rolls", "control"),
				row("Activation", activationCost("tenseigan"), "cost"),
				row("Upkeep", "None", "cost"),
				row("Movement Speed", percentBonus(0.27)
						+ " (MULTIPLY_TOTAL)", "control"),
				row("Attack Damage", percentBonus(0.2)
						+ " player melee and non-genjutsu jutsu damage", "damage"),
				row("Duration", "Active until toggled off", "time"),
				row("Cooldown", scaledRequirementCooldown("tenseigan") + " after deactivation only", "time"),
				row("Compatibility",
						"Replaces other dojutsu; shared dojutsu speed bonuses never stack; can coexist with modes, Susanoo, and Rock Armor",
						"control"));
	}

	private static void registerTenseiganChakraModeDetail() {
		// Tenseigan speed (x1.27) multiplied by the chakra mode's speed (x1.96).
		double combinedSpeedMultiplier = 2.4892;
		// trim keeps at most two decimals, so the 2.4892 constant appears as "x2.49".
		// percentValue(0.17199999999999993) comes to about 17.2 and prints "17.2%".
		// percentBonus(0.96) prints "+96%" beside "x1.96".
		register("tenseigan_chakra_mode",
				"Indefinite Tenseigan chakra transformation with movement speed, resistance, and healing.",
				row("Requires",
						"Tenseigan and 10"
								+ " lifetime Hyuga roll awards", "control"),
				row("Acquisition", "Automatically earned at 10 Hyuga rolls", "control"),
				row("Activation", activationCost("tenseigan_chakra_mode"), "cost"),
				row("Upkeep", rawAmount(10.0) + " raw chakra per second", "cost"),
				row("Movement Speed", percentBonus(0.96)
						+ " (x" + trim(1.96) + " total; MULTIPLY_TOTAL)", "control"),
				row("Damage Resistance", resistanceWithStandardExclusions(
						0.08), "defense"),
				row("Health Regen", rawAmount(1.0)
						+ " health every "
						+ seconds(100), "defense"),
				row("Duration", "Active until toggled off", "time"),
				row("Cooldown", fixedCooldown(4800)
						+ " fixed after ending", "time"),
				row("Compatibility", "Exclusive with other mode-slot transformations; stacks multiplicatively with active dojutsu"
						+ " except Rinnegan movement speed (Tenseigan x" + trim(combinedSpeedMultiplier)
						+ " speed with +" + trim(20.0)
						+ "% attack; with Rinnegan, movement remains x" + trim(1.96)
						+ " because its speed does not stack, while "
						+ percentBonus(0.25) + " attack and "
						+ percentValue(0.17199999999999993)
						+ " combined damage resistance still apply); can coexist with Susanoo and Rock Armor", "control"));
	}

	private static void registerTenseiganRebirthDetails() {
		// Built once and appended to all three orb rows, so the 40-tick ("2 sec") recharge reads
		// the same in each.
		String orbRecharge = seconds(40)
				+ " parallel recharge per spent orb";
		// The upkeep goes through amount and exactScalar, so it prints with up to six decimals.
		// The cadence seconds(5) prints "0.25 sec" and the channel limit prints "5 sec".
		register("tenseigan_rebirth_barrage",
				"Held wide-cone barrage of lightly homing Tenseigan energy orbs.",
				row("Requires", "Active Tenseigan Chakra Mode and 1 ready Truth-Seeking Orb", "control"),
				row("Upkeep", amount(50.0) + " chakra per sec", "cost"),
				row("Channel", "Up to " + seconds(100), "time"),
				row("Cadence", "Immediate, then every "
						+ seconds(5), "time"),
				row("Range", blocks(32.0), "range"),
				row("Impact", damage(15.0F)
						+ " in a " + blocks(5.0)
						+ " radius", "damage"),
				row("Orbs", "Consumes 1; " + orbRecharge, "control"),
				row("Cooldown", scalableCooldown("tenseigan_rebirth_barrage",
						600), "time"));
		// The area spans 1.44 to 8.3 blocks, and damage ticks every 4 ticks ("0.2 sec"). The
		// seven-orb requirement and the seven orbs consumed are separate pieces of text.
		register("tenseigan_silver_wheel_rebirth",
				"Held, aimable silver typhoon that flings enemies and redirects eligible jutsu projectiles.",
				row("Requires", "Active Tenseigan Chakra Mode and 7 ready Truth-Seeking Orbs", "control"),
				row("Upkeep", amount(100.0) + " chakra per sec", "cost"),
				row("Channel", "Up to " + seconds(100), "time"),
				row("Range", blocks(24.0) + " terrain-clipped cone", "range"),
				row("Area", blocks(1.44)
						+ " -> " + blocks(8.3) + " radius", "range"),
				row("Damage", damage(2.0F)
						+ " every " + seconds(4), "damage"),
				row("Control", "Range-scaled launch; redirects or blocks eligible offensive jutsu projectiles", "control"),
				row("Orbs", "Consumes 7; " + orbRecharge, "control"),
				row("Cooldown", scalableCooldown("tenseigan_silver_wheel_rebirth",
						200), "time"));
		// amount(27.27272727272727) is scaled and then rounded by exactScalar to at most six
		// decimals. The 3-tick damage interval prints as "0.15 sec" and the 160-tick beam limit as
		// "8 sec".
		register("tenseigan_golden_wheel_rebirth",
				"Automatic-charge golden beam emitted through five Truth-Seeking Orbs.",
				row("Requires", "Active Tenseigan Chakra Mode and 5 ready Truth-Seeking Orbs", "control"),
				row("Upkeep", amount(27.27272727272727) + " chakra per sec", "cost"),
				row("Charge", seconds(40), "time"),
				row("Extension", seconds(10), "time"),
				row("Range", blocks(30.0) + " terrain-clipped", "range"),
				row("Radius", blocks(2.025), "range"),
				row("Damage", damage(6.0F)
						+ " every " + seconds(3), "damage"),
				row("Beam", "Up to " + seconds(160)
						+ "; clashes with Golden and Dust beams", "control"),
				row("Orbs", "Consumes 5; " + orbRecharge, "control"),
				row("Cooldown", scalableCooldown("tenseigan_golden_wheel_rebirth",
						800), "time"));
	}

	private static void registerRinneganPathDetails() {
        // outnumberedSummonRow comes first in each Rinnegan summon entry, and each call builds a
        // new row. Cooldown bases are written as products such as 12 x 50 = 600 ticks and are
        // scaled at a stat value of 0.
        register("rinnegan_multi_headed_dog_summon", "Summon a giant dog family that automatically pursues nearby enemy players, NPCs, and mobs. Split dogs share one upkeep cost.", outnumberedSummonRow(), row("Health", "700 HP; splits into 2 x 350, then up to 4 x 175 HP", "defense"), row("Fusion", "30s after the first split, regroup for up to 5s; fuse at 1,000 HP minus 175 per lost small dog", "control"), row("Bites", "8-block reach; 3 base HP per visible head; 20% faster bite animations", "damage"), row("Chakra", "100 activation; 4/second for the entire family", "cost"), row("Cooldown", scalableCooldown("rinnegan_multi_headed_dog_summon", 12 * 50) + " on ending; manual dismissal reduces it by remaining health", "time"));
        // The panda's cooldown base is 24 x 50 = 1200 ticks. All other rows are fixed text with
        // explicit colours.
        register("rinnegan_giant_panda_summon", "A giant stationary shield that absorbs nearby incoming combat damage after landing.", outnumberedSummonRow(), row("Defense", "2x size; 300 HP; 10% damage reduction; protects its owner within 5 blocks of its body after 0.6s", "defense"), row("Absorption", "Absorbs melee, projectiles and area damage; overflow reaches the owner. AoE charges the larger panda/owner hit once per pulse.", "control"), row("Chakra", "100 activation; 4/second upkeep", "cost"), row("Cooldown", scalableCooldown("rinnegan_giant_panda_summon", 24 * 50) + " on ending; reduced by remaining health on manual dismissal", "time"));
        // The rhino's cooldown base is 12 x 50 = 600 ticks, the same as the dog family's.
        register("rinnegan_giant_rhino_summon", "Automatically targets nearby enemy players, NPCs, and mobs, then rushes after a two-second startup.", outnumberedSummonRow(), row("Defense", "2x size; 500 HP; 15% damage reduction", "defense"), row("Rush", "2.25x movement speed; 20 base HP in a 20-block radius on contact; 5s between rushes", "damage"), row("Chakra", "100 activation; 4/second upkeep", "cost"), row("Cooldown", scalableCooldown("rinnegan_giant_rhino_summon", 12 * 50) + " on ending; reduced by remaining health on manual dismissal", "time"));
        // The chameleon's cooldown base is 14 x 50 = 700 ticks.
        register("rinnegan_chameleon_summon", "Ride a high-jumping mount. While unmounted it automatically attacks nearby enemy players, NPCs, and mobs. Requires active Rinnegan.", outnumberedSummonRow(), row("Defense", "400 HP; 5% damage reduction; its rider takes no damage", "defense"), row("Movement", "50% faster on the ground; four-block jump while ridden", "control"), row("Controls", "Left: 10 base HP lick within 10 blocks. Right: delayed 10 HP over 1s within 16 blocks, every 6s", "damage"), row("Cloak", "Stay mounted and still for 4s. Movement and attacks preserve cloak; damage or dismount reveals both", "control"), row("Chakra", "100 activation; 4/second upkeep", "cost"), row("Cooldown", scalableCooldown("rinnegan_chameleon_summon", 14 * 50) + " on ending; reduced by remaining health on manual dismissal", "time"));
        // Most rows here use the two-argument row, and defaultRowColor only matches whole labels
        // exactly. "Health", "Controls", "Flight" and "Planet Implosion" therefore all come out
        // "neutral". The cooldown is a fixed 6 x 20 x 50 = 6000 ticks, printed as "300 sec".
        register("sage_dragon_summon", "Summon a giant dragon while Dragon Sage is active. It roars on arrival, follows and defends you, and can be ridden by its owner.", row("Health", "1,500 HP; protects its rider"), row("Controls", "Left click: ground/aerial melee. Right click: Planet Implosion. Flight key (V): toggle flight. Sneak: dismount."), row("Flight", "Mouse steering; hold W/S to fly and adjust throttle 1x-3x; release W/S to hover. A/D banks up to 30 degrees. No additional flight upkeep."), row("Damage", "Melee: 30 base HP. Planet Implosion: pulls enemies within 12 blocks, then deals 100 base HP within 8 blocks.", "damage"), row("Planet Implosion", "60-second cooldown shared with AI and retained across summons; 128-block projectile range. Terrain remains intact."), row("Chakra", "250 to summon; 10/second upkeep", "cost"), row("Cooldown", fixedCooldown(6 * 20 * 50) + " after dismissal or defeat; fixed regardless of remaining health or stats", "time"));
        register("sage_manda_summon", "Requires active Snake Sage. Recast to dismiss. Follows and fights with bite and wrap when unmounted.", row("Defense", "1,500 HP; protects its owner while riding", "defense"), row("Controls", "Right-click to mount; WASD slithers; M1 bites; mounted right-click wraps the ground 5 blocks ahead of the head in your look direction; Shift dismounts", "control"), row("Movement", "36.87 blocks/second; 18-block third-person camera", "control"), row("Bite", "30 base HP; contact at 0.45s during a complete 1.25s bite", "damage"), row("Wrap", "Fixed area 5 blocks ahead; 4.2s windup, 5s full-stun hold, 3s unwind. Late arrivals are stunned for the remaining hold", "control"), row("Squeeze", "10 base HP each second, up to 50; allies and existing control counters are respected", "damage"), row("Wrap cooldown", "60s after unwinding; cannot be reset by resummoning", "time"), row("Chakra", "250 activation; 10/second upkeep, additional to Sage Mode", "cost"), row("Cooldown", fixedCooldown(6 * 20 * 50) + " after dismissal or defeat; fixed regardless of remaining health or stats", "time"));
        // The cooldown row here is plain text rather than fixedCooldown, so it contains no tick
        // conversion.
        register("sage_wood_golem_summon", "Requires active Hashirama Sage. Recast to dismiss. Follows and defends its owner when unmounted.", row("Defense", "1,500 HP; protects its owner while riding", "defense"), row("Controls", "Right-click to mount; WASD moves; hold Sprint to run 50% faster; hold M1 attacks; mounted right-click casts Dragon Wrap; Shift dismounts", "control"), row("Melee", "70% punch combo: two 30-base-damage hits in 2.2s; 30% dragon bite: 30 base damage in 1.8s", "damage"), row("Dragon Wrap", "Captures enemies 5 blocks ahead in a 3-block radius; lifts and stuns for 4s, dealing 10 base damage each second", "control"), row("Chakra", "250 activation; 10/second upkeep; no attack surcharge", "cost"), row("Cooldown", "Wrap: 60s after recovery or interruption. Summon: fixed 5 minutes after dismissal, defeat, or cleanup", "time"));
        register("sage_gamabunta_summon", "Requires active Perfect Toad Sage. Recast to dismiss. Automatically draws its sword to fight when unmounted.", row("Defense", "1,500 HP; protects its owner while riding", "defense"), row("Controls", "Right-click to mount; mounted right-click draws/sheathes; WASD hops; M1 attacks; Shift dismounts", "control"), row("Movement", "36.87 blocks/second with 1.6s hops; triple Gamakichi's hop height", "control"), row("Damage", "30 base HP unarmed; sword combo hits twice for 40 base HP each", "damage"), row("Chakra", "250 activation; 10/second upkeep, additional to Sage Mode", "cost"), row("Cooldown", fixedCooldown(6 * 20 * 50) + " after dismissal or defeat; fixed regardless of remaining health or stats", "time"));
        register("sage_gamakichi_summon", "Requires active Imperfect Toad Sage. Recast to dismiss. Follows and fights when unmounted.", row("Defense", "1,000 HP; protects its owner while riding", "defense"), row("Controls", "Right-click to mount; WASD to hop; M1 to swipe; Shift to dismount", "control"), row("Movement", "15% faster than the chameleon on average; pauses between hops", "control"), row("Damage", "20 base HP per swipe; contact at 0.3s, 0.8s per attack", "damage"), row("Chakra", "150 activation; 6/second upkeep, additional to Sage Mode", "cost"), row("Cooldown", fixedCooldown(6 * 20 * 50) + " after dismissal or defeat; fixed regardless of remaining health or stats", "time"));
		// The cooldown base is 26 x 50 = 1300 ticks, scaled at a stat value of 0.
		register("rinnegan_drill_beaked_bird_summon", "Ride a flying summon with egg bombs and a committed dive attack.", outnumberedSummonRow(), row("Defense", "250 HP; 12.5% damage reduction", "defense"), row("Flight", "Space: takeoff; V: directional flight; Shift: dismount. 87.5% of Perfect Susanoo speed", "control"), row("Attacks", "Hold left in the air: five 8-damage eggs per cycle, each with a 2.6-block blast radius. Right: 20-damage dive impact in 10 blocks; 5s cooldown", "damage"), row("Chakra", "100 activation; 4/second upkeep", "cost"), row("Cooldown", scalableCooldown("rinnegan_drill_beaked_bird_summon", 26 * 50) + " on ending; reduced by remaining health on manual dismissal", "time"));

		// Activation is read from the registry. The cooldown base is 96 x 50 = 4800 ticks, with "
		// after ending" appended.
		register("rinnegan_asura_mode", "Manifest extra mechanical arms and a blade while Rinnegan is active.", row("Activation", activationCost("rinnegan_asura_mode"),"cost"), row("Damage Resistance", "15% less incoming combat damage","defense"), row("Strength", "+25% effective Strength; existing damage caps apply","damage"), row("Reach", "+2 blocks for all melee attacks","control"), row("Projectiles", "+25% base Warhead and Bazooka damage","damage"), row("Upkeep", "10 base chakra/second", "cost"), row("Cooldown", scalableCooldown("rinnegan_asura_mode",96 * 50) + " after ending", "time"));
		// Full-barrage damage multiplies the per-missile value by 200 / 5 = 40, the number of
		// 5-tick missile intervals in 200 ticks. This is done for both the normal and the Asura
		// Mode values from AsuraBalance.
		register("rinnegan_flaming_arrow_warhead", "Hold to fire guided missiles while moving, attacking or casting other jutsu.", row("Barrage", "One missile every 5 ticks; up to 10s / 40 missiles", "control"), row("Damage", damage(AsuraBalance.projectileDamage(false, false)) + " base HP (" + damage(AsuraBalance.projectileDamage(false, true)) + " in Asura Mode) within 2 blocks; full barrage up to " + damage((AsuraBalance.projectileDamage(false, false) * 200.0f) / 5.0f) + " (" + damage((AsuraBalance.projectileDamage(false, true) * 200.0f) / 5.0f) + ")", "damage"), row("Guidance", "Missiles follow your aim while held; explode on contact or after 10s", "control"), row("Chakra", "25 base chakra/second while held", "cost"), row("Cooldown", scalableCooldown("rinnegan_flaming_arrow_warhead",8 * 50) + " after release", "time"));
		// Both damage values come from AsuraBalance with the first flag set, and activation is
		// read from the registry.
		register("rinnegan_bazooka_arm", "Fire a tracking explosive fist. Both projectile jutsu work without Asura Mode.", row("Damage", damage(AsuraBalance.projectileDamage(true, false)) + " base HP (" + damage(AsuraBalance.projectileDamage(true, true)) + " in Asura Mode); direct target or 5-block splash on blocks", "damage"), row("Chakra", activationCost("rinnegan_bazooka_arm"), "cost"), row("Cooldown", scalableCooldown("rinnegan_bazooka_arm", 300), "time"));

		// The activation is read from the registry, and the cooldown scales a 3600-tick base with
		// " after use or destruction" appended.
		register("rinnegan_king_of_hell_repair", "Summon a stationary King of Hell. Right-click to repair yourself, or leave it unused to guard a second life.", outnumberedSummonRow(), row("Requires", "Naraka Path, purchased Repair, and active Rinnegan", "control"), row("Summon", "500 HP; materializes for 3s while invulnerable", "defense"), row("Repair", "10% maximum HP and chakra total over 5s; you are invulnerable inside", "control"), row("Second Life", "Unused, ready summon restores full HP and zero chakra on fatal damage; Totems take priority", "control"), row("Dismiss", "Recast unused Repair for a refund of chakra paid and no cooldown", "cost"), row("Chakra", activationCost("rinnegan_king_of_hell_repair"), "cost"), row("Cooldown", scalableCooldown("rinnegan_king_of_hell_repair", 3600) + " after use or destruction", "time"));
        // The cooldown base is 1200 ticks; everything else apart from activation is fixed text.
        register("rinnegan_king_of_hell_interrogate", "King of Hell captures the nearest two enemies at its mouth, then chews away their HP and chakra.", outnumberedSummonRow(), row("Requires", "Naraka Path, purchased Interrogate, and active Rinnegan", "control"), row("Summon", "1,000 HP; materializes for 3s while invulnerable", "defense"), row("Capture", "5 blocks in front; stun starts 1.4s into the 3.2s tongue pull, then 6s chewing; blocks actions and substitution while held", "control"), row("Damage", "7 base HP and 100 raw chakra per second for 6 pulses", "damage"), row("Chakra", activationCost("rinnegan_king_of_hell_interrogate"), "cost"), row("Cooldown", scalableCooldown("rinnegan_king_of_hell_interrogate", 1200) + " when dismissed; no refund", "time"));

		// The cooldown base is 12000 ticks, scaled at a stat value of 0; the cost row is fixed
		// text.
		register("rinnegan_six_paths_technique", "Summon six independent Paths of Pain with your permanent stats, Rinnegan eyes and Chakra Rods.", outnumberedSummonRow(), row("Requires", "Purchased Six Paths Technique, Outer Path and active Rinnegan; NPC jutsu require your purchases", "control"), row("Cost", "1500 base chakra + 4 base chakra/sec per living Path; animals add their own upkeep", "cost"), row("Bodies", "Full copied HP/chakra, 40% damage reduction, 50% faster ground movement", "control"), row("Range", "64 blocks; surviving Paths follow owner teleports", "range"), row("Cooldown", scalableCooldown("rinnegan_six_paths_technique", 12000) + " on activation; recast dismisses without refund", "time"), row("Shared summons", "Animals and King of Hell Repair share your slots/cooldowns; ended summons are not automatically replaced this squad session", "control"), row("Tactics", "Animal visits separate summon sites, waiting 5-8s between casts; Naraka retreats before placing Repair; combat jutsu require enemies", "control"));

		// rawAmount prints the 200 base chakra as written; the row text itself states that cost
		// scaling applies. blocks(20.0) prints "20 blocks".
		register("rinnegan_soul_removal", "Extract a translucent spirit, then draw it into your left hand to damage or finish the target.", row("Requires", "Owned Human Path, learned Soul Removal, and active Rinnegan", "control"), row("Acquisition", "Unlock for 6 JP after acquiring Human Path", "control"), row("Cost", rawAmount(200.0) + " base chakra on activation; chakra-cost scaling applies", "cost"), row("Cast", "Press once: 2 sec extraction, then 1 sec pull into your left hand", "time"), row("Range", blocks(20.0) + "; generous aimed selection, then automatic tracking", "range"), row("Damage", "At completion: execute at 5% health or lower; otherwise deal 15% of maximum health, which can kill", "damage"), row("Defenses", "Ignores armor, damage modifiers, and absorption hearts; jutsu counters and scripted encounter gates still apply", "control"), row("Actions", "Both characters can move, attack, and cast; no need to keep aiming", "control"), row("Slow", "Target movement slows from 20% to 80% as the spirit emerges; a successful hit keeps the 80% slow for 3 sec", "control"), row("Connection", "Breaking range or line of sight cancels extraction; accepted casts keep their cost and cooldown", "control"), row("Cooldown", scalableCooldown("rinnegan_soul_removal", 1800) + " on activation", "time"));
        // Both chakra figures go through rawAmount unscaled. The 160-tick hold limit prints as "8
        // sec", and the barrier radius prints as "1.3 blocks".
        register("rinnegan_chakra_absorption", "Hold a nearly clear, pale blue personal barrier that absorbs enemy jutsu and siphons nearby enemies' chakra.", row("Requires", "Owned Preta Path, learned Chakra Absorption, and active Rinnegan", "control"), row("Acquisition", "Unlock for 6 JP after acquiring Preta Path", "control"), row("Cost", rawAmount(50.0) + " base chakra on activation + " + rawAmount(20.0) + " base chakra/sec held; chakra-cost scaling applies", "cost"), row("Hold", "Release to end; up to " + seconds(160), "time"), row("Barrier", blocks(1.3) + " radius; protects only you from jutsu damage and control, including AOEs", "range"), row("Restoration", "50% of the absorbed move's standard chakra cost including global scaling, before efficiency discounts; once per enemy and move per activation", "cost"), row("Siphon", rawAmount(50.0) + " raw chakra/sec per enemy player within " + blocks(10.0) + " with clear line of effect; no health damage", "range"), row("Limits", "Siphon transfers only available enemy chakra; all restoration caps at your maximum. Friendly and protected targets are excluded", "control"), row("Actions", "Move, attack, and cast other jutsu while holding; physical attacks still hit", "control"), row("Cooldown", scalableCooldown("rinnegan_chakra_absorption", 900) + " when the barrier ends", "time"));

        // The combo figures, 16 per pulse and 240 in total, are two separate literals (15 pulses x
        // 16 = 240). The standalone figures are fixed text.
        register("rinnegan_tengai_shinsei", "Drop your ready Chibaku Tensei, or summon a fully formed meteor 90 blocks overhead. Destroying it before impact prevents the explosion.", row("Requires", "Active Rinnegan; uses your ready sphere first, otherwise replaces it with a new meteor", "control"), row("Impact", "15 pulses, every 2 ticks for 30 ticks, in a 64-block radius through terrain", "damage"), row("Damage", "Standalone: 3.22 base HP/pulse (48.3 total); Chibaku combo: " + damage(16.0f) + " base HP/pulse (" + damage(240.0f) + " total)", "damage"), row("Effects", "Six sphere shockwaves, one every 5 ticks, and 30 ticks of nearby camera shake", "control"), row("Chakra", activationCost("rinnegan_tengai_shinsei"), "cost"), row("Cooldown", scalableCooldown("rinnegan_tengai_shinsei", 12000), "time"));
        // The normal and Gedo cooldowns both scale with this requirement's stat at 0, from bases
        // of 100 x 6 = 600 and 300 x 6 = 1800 ticks.
        register("rinnegan_demon_statue_chains", "Pull enemies with barbed purple chains, or command nine seeking dragon chains from your fully emerged Gedo Mazo. Requires active Rinnegan.", row("Range", "Nearest six visible enemies within 24 blocks", "control"), row("Damage", "1 base HP every 3 ticks during the 35-tick pull (11 total)", "damage"), row("Control", "Full restraint during pulling, followed by a 2-second stun; blocks substitution", "control"), row("Chakra theft", "Transfers 10% of each victim's current chakra once when its pull completes", "cost"), row("Chakra", activationCost("rinnegan_demon_statue_chains"), "cost"), row("Cooldown", scalableCooldown("rinnegan_demon_statue_chains", 100 * 6) + " normally; " + scalableCooldown("rinnegan_demon_statue_chains", 300 * 6) + " with Gedo", "time"), row("Gedo variant", "300 base chakra, no additional upkeep; active for 30 seconds while Gedo attacks normally", "cost"), row("Dragon heads", "Nine distinct enemies within 36 blocks; heads pass through ordinary terrain", "range"), row("Dragon contact", "40 base HP, 1-second stun, removes 25% current chakra without transfer; 1-second cycling and repeat-hit interval", "damage"), row("Retraction", "Heads stay deployed between cycles while enemies remain available; heads without a target retract over 1 second and can return", "time"));
        // The cooldown base is 3600 ticks, and activation is read from the registry.
        register("rinnegan_gedo_mazo_summon", "Summon stationary Gedo Mazo to independently attack nearby enemies. Requires active Rinnegan.", row("Defense", "2000 HP and 50% damage reduction; damageable after the one-second seal", "defense"), row("Readiness", "One-second seal, then 9.5-second emergence before attacking", "time"), row("Attacks", "Smash: 25 base HP; sweep: 20; barrage: ten 10-base-HP slams", "damage"), row("Roar damage", "After a 1-second windup: 3 base HP every 3 ticks until the animation ends (66 total), within 64 blocks", "damage"), row("Roar", "Shockwaves every 2 ticks; 3-second stun and shake; drains 25% of current chakra once", "control"), row("Sweep", "20% extended reach; directional fling, purple dust and scattered terrain debris", "control"), row("Slams", "Each hand impact creates a shockwave, purple particles, flying debris and camera shake", "control"), row("Summoning", "Aim at clear ground or open water within 64 blocks from the ground or air; supported casts can also use nearby space", "range"), row("Upkeep", "10 base chakra/second; dismisses beyond 64 blocks or on owner teleport", "cost"), row("Chakra", activationCost("rinnegan_gedo_mazo_summon"), "cost"), row("Cooldown", scalableCooldown("rinnegan_gedo_mazo_summon", 3600) + " after ending; manual dismissal reduces it by remaining HP percentage", "time"));

        // The cooldown base is 6000 ticks; the rest of the entry is fixed text.
        register("rinnegan_chibaku_tensei", "Raise a black heart that gathers fake terrain and opposing living targets. Real terrain stays intact.", row("Formation", "20 seconds; 24-block diameter; rises up to 80 blocks", "time"), row("Gravity", "Starts after 5 seconds; 48-block horizontal pull radius; lifts targets off Ink Flush and breaks hostile Demonic Ice Mirrors; attacks, jutsu and substitution remain available", "control"), row("Damage", "5 base HP/second only inside the sphere", "damage"), row("Formed", "800 HP for 5 seconds; expiry explodes harmlessly with six shockwaves and 30 ticks of camera shake; normal fall damage after release", "defense"), row("Chakra", activationCost("rinnegan_chibaku_tensei"), "cost"), row("Cooldown", scalableCooldown("rinnegan_chibaku_tensei", 6000), "time"));
        // Placeholder details for path abilities that are not implemented yet
        for (RinneganPathProgression.PathDefinition path : RinneganPathProgression.getPaths()) {
            // The position within the path, plus one, becomes the displayed node number, so the
            // first ability shows as node 1.
            for (int index = 0; index < path.getAbilities().size(); index++) {
                RinneganPathProgression.AbilityDefinition ability = path.getAbilities().get(index);
                // The registry lookup decides whether this ability is still a placeholder.
                JutsuRequirement requirement = JutsuRequirementRegistry.get(ability.getId());
                // Non-placeholder abilities are skipped here; they get a detail only if some other
                // call registers one.
                if (!requirement.isPlaceholder()) {
                    continue;
                }
                // The Outer Path gets its own acquisition sentence, and every other path gets the
                // roll sentence with its display name. If an id reaching this call had already
                // been registered above, register would throw as a duplicate.
                register(ability.getId(), "A future " + path.getDisplayName() + " jutsu.", row("Status", "Work in progress \u2014 cannot be purchased or equipped", "control"), row("Path", path.getDisplayName(), "control"), row("Node", Integer.toString(index + 1), "control"), row("Acquisition", "rinnegan_outer_path".equals(path.getId()) ? "Outer Path is earned by owning all six Paths of Pain" : "Requires base Rinnegan, then a " + path.getDisplayName() + " roll: 1% normal / 2% enhanced within Mythical", "control"));
            }
        }

	}

    // =====================================================================
    // Rinnegan
    // =====================================================================

    private static void registerRinneganDetail() {
        // The 0.72 movement figure here is also written as a literal in registerSageModeDetails,
        // where it is compared against each Sage bonus. Changing one literal needs the matching
        // change in the other. resistanceWithStandardExclusions(0.1) prints "10% incoming damage
        // resistance" followed by the exclusion list.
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
        // Registers one entry per SageModeSystem definition, keyed by its requirement id, so two
        // definitions sharing an id make register throw. If a definition had a 0.5 speed bonus,
        // its Movement Speed row would read "+50%" and its Rinnegan note "+72%", because the
        // larger value wins.
        for (SageModeSystem.Definition definition : SageModeSystem.definitions()) {
            // With Rinnegan active only the higher of the two speed bonuses applies
            double rinneganSageSpeedBonus = Math.max(definition.getSpeedBonus(),
                    0.72);
            // The "1%" chance is a literal joined into both requirement texts. The regeneration
            // interval prints from the definition's ticks, so 100 ticks would show as "5 sec".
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
        // The Kage entries are mostly plain text. Only rows that call activationCost or
        // scalableCooldown need the id to be a registered requirement, and this first entry has
        // neither.
        register("kage_will_of_fire",
                   "Hokage aura that protects nearby Leaf shinobi and rewards a gathered squad.",
                   row("Ally Aura", "5% multiplicative damage reduction within 6 blocks; excludes spectators, defeated players, and arena opponents", "defense"),
                   row("Threshold", "4 other eligible Leaf shinobi within 6 blocks", "control"),
                   row("Hokage", "7% damage reduction and 5% natural/charging chakra regeneration", "defense"),
                   row("Aura Visual", "The empowered Hokage and every protected Leaf member emit multicolor chakra", "control"));
        // The "150 authored chakra" cost is plain text rather than an amount call, so no cost
        // scaling is applied to it. The 6-tick lunge and bounce interval print as "0.3 sec",
        // followed by the plain int 6 as the tick count.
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
        // Entirely fixed text, so this entry needs no registry lookup.
        register("kage_heart_of_the_desert",
                   "Kazekage mastery that converts Magnet Release into flowing desert sand.",
                   row("Visual", "Tan/yellow constructs, coatings, smoke, and impacts", "control"),
                   row("Damage", "+15% Magnet Release health damage", "damage"),
                   row("Unchanged", "Chakra drain, control, pull, hitboxes, and cooldowns", "neutral"));
        // rawAmount prints the 10 chakra per second unscaled. The cooldown scales a 500-tick base,
        // with " after ending" appended.
        register("kage_desert_suspension",
                "Toggleable rider-only sand platform with free aerial movement.",
                row("Upkeep", rawAmount(10.0) + " raw chakra per second", "cost"),
                row("Lifetime", "Up to 60 seconds", "time"),
                row("Speed", "0.65 horizontal / 0.45 vertical blocks per tick", "range"),
                row("Cooldown", scalableCooldown("kage_desert_suspension", 500) + " after ending", "time"));
        // The cooldown is a fixed 200 ticks, "10 sec", with no stat scaling.
        register("kage_blood_emperor",
                "Mizukage restoration triggered by nearby Mist shinobi or true allies dying.",
                row("Range", "10 blocks", "range"),
                row("Restore", "5% maximum health and 20% maximum chakra", "defense"),
                row("Cooldown", fixedCooldown(200), "time"));
        // The cooldown scales a 600-tick base; the capacity and exception rows are fixed text.
        register("kage_water_mirror",
                "Mobile oval water guard that reflects classified hostile jutsu.",
                row("Cost", "150 authored chakra", "cost"),
                row("Capacity", "100 incoming jutsu damage", "defense"),
                row("Duration", "Up to 10 seconds", "time"),
                row("Exceptions", "Dust Cylinder, Dust Drill, and Golden Wheel break through after capacity", "warning"),
                row("Cooldown", scalableCooldown("kage_water_mirror", 600), "time"));
        // percentBonus(0.15) prints "+15%".
        register("kage_king_of_the_sky",
                "Raikage physical acceleration and lightning-jutsu immunity.",
                row("Movement", percentBonus(0.15) + " base speed", "control"),
                row("Jump", "Approximately +15% jump height", "control"),
                row("Immunity", "Lightning jutsu except Purple Lightning Cutter", "defense"));
        // percentBonus(0.45) prints "+45%" and percentValue(0.2) prints "20%". The cooldown base
        // is 2400 ticks.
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
        // The cooldown scales a 400-tick base; the control figures are fixed text.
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
        // Both calls produce identical rows apart from the Variant text. Each id is a separate map
        // key and needs its own registered requirement for the Requirements, Activation and
        // Cooldown rows.
        registerByakuganDetail("byakugan", "Canonical Byakugan progression requirement");
        registerByakuganDetail("hyuga_byakugan_activate", "Hyuga tree activation alias");
    }

    /**
     * Builds the Byakugan rows for one id. The variant string appears only in the Variant row.
     */
    private static void registerByakuganDetail(String requirementId, String variant) {
        // Gentle Fist 1.2x times unarmed 1.3x
        double combinedMeleeMultiplier = 1.56;
        // percentAboveOne subtracts 1 before calling percentBonus, so 1.56 prints "+56%", 1.2
        // prints "+20%" and 1.3 prints "+30%". trim hides float error such as 0.19999999999999996
        // x 100. The upkeep spans the same Chakra stat range, 60 to -20, as activation, and dodge
        // prints "+5% -> +10%".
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
        // Eleven ids are registered, six of them flagged as Mangekyo. The non-Mangekyo aliases
        // read their cooldown from base_sharingan, so that requirement must be registered even
        // when only an alias is used.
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
        registerSharinganDetail("uchiha_kakashi_obito_mangekyo",
                "Kakashi/Obito Combo Mangekyo (both eyes; counts as both the Kakashi and Obito Mangekyo)", true);
        registerSharinganDetail("eternal_mangekyo_sharingan",
                "Eternal Mangekyo Sharingan", true);
    }

    /**
     * The Requirements and Activation rows always read this id's own requirement, and the cooldown
     * follows the id chosen just below. The Runtime Routing row has three cases: Mangekyo ids, the
     * canonical base_sharingan, and every other alias.
     */
    private static void registerSharinganDetail(String requirementId,
            String variant, boolean mangekyo) {
        // Base Sharingan aliases share the canonical Base Sharingan cooldown
        String cooldownRequirementId = mangekyo ? requirementId : "base_sharingan";
        // percentRange prints both ends as bonuses, so 0.12 and 0.24 become "+12% -> +24%" and
        // 0.08 and 0.18 become "+8% -> +18%".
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
        // percentFromScale turns a damage scale into the share removed, so a scale of 0.8 would
        // print "20%". Each figure is read from KaguyaJutsuModeSystem at mastery 0 and at mastery
        // 5. Duration spans 2400 ticks ("120 sec") to the mastery-5 duration.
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
        // The speed and melee bonuses are read at mastery 0 and 5 and printed through
        // percentRange. Duration uses the same 2400-tick start and mastery-5 end as Bone Armor.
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

	/**
	 * Registers the canonical Susanoo action, five stage milestones and four weapon-related
	 * entries. The canonical Activation row reads all five stage requirement ids, so each must be
	 * registered before this class loads.
	 */
	private static void registerSusanooDetails() {
		// The upkeep and resistance figures in this entry are literals. The stage entries take
		// upkeep for stages 2 to 4 from SusanooModeSystem and use 15.0 for stage 5, so a balance
		// change may need edits in both places.
		register("susanoo", "Persistent Susanoo action that advances through every unlocked shell before final dismissal.",
				row("Requires", "Normal jutsu slot, Uchiha, active supported Mangekyo Sharingan, Susanoo Ribcage, and a permanent server-assigned Susanoo color", "control"),
				row("Activation", "Ribcage " + activationCostAmount("susanoo_stage_1")
						+ " / Skeleton " + activationCostAmount("susanoo_stage_2")
						+ " / Humanoid " + activationCostAmount("susanoo_stage_3")
						+ " / Complete " + activationCostAmount("susanoo_stage_4")
						+ " / Perfect " + activationCostAmount("susanoo_stage_5")
						+ " chakra across Chakra stat "
						+ 60 + " -> "
						+ -20, "cost"),
				row("Upkeep", "Ribcage none / Skeleton " + rawAmount(8.375) + " chakra per sec / Humanoid "
						+ rawAmount(8.375) + " chakra per sec / Complete "
						+ rawAmount(10.0) + " chakra per sec / Perfect "
						+ rawAmount(15.0)
						+ " chakra per sec; Susanoo's rate is unchanged while another mode-slot transformation is "
						+ "active, plus that mode's own upkeep", "cost"),
				row("Damage Resistance", "Ribcage " + percentValue(0.15)
						+ " / Skeleton " + percentValue(0.25)
						+ " / Humanoid " + percentValue(0.35)
						+ " / Complete " + percentValue(0.45)
						+ " / Perfect " + percentValue(0.6)
						+ "; excludes void, starvation, drowning, and creative-bypass damage", "defense"),
				row("Durability", "Absorbed-damage health is calibrated so ordinary accumulated hits exhaust it after 90% of activation health reaches the player; later stages last longer, "
						+ "stage changes preserve the remaining percentage, and the HUD plus shell cracks show current wear", "defense"),
				row("Sequence", "Off -> Ribcage -> Skeleton -> Humanoid -> Complete -> Perfect -> Off; skips unearned stages by dismissing", "control"),
				row("Appearance", "One persistent server-assigned RGB color and humanoid type; reroll credits change either independently", "control"),
				row("Duration", "Active while Mangekyo remains active; Skeleton, Humanoid, Complete, and Perfect also require upkeep; highest unlocked stage can be dismissed", "time"),
				row("Cooldown", scaledRequirementCooldown("susanoo") + " after final dismissal only", "time"),
				row("Compatibility", "Can coexist with ordinary modes, dojutsu, and Rock Armor", "control"));

		// The arguments after the stage name are the stage number, level gate, fallback Genjutsu
		// gate and kill count. The kill-count overload turns 25 into "Automatically earned at 25
		// eligible PvE or PvP kills".
		registerSusanooStageDetail("susanoo_stage_1", "Ribcage",
				1, 55, 10, 25,
				0.15,
				"The canonical Susanoo action activates this stage first");
		registerSusanooStageDetail("susanoo_stage_2", "Skeleton",
				2, 65, 20, 75,
				0.25, "Press Susanoo again from Ribcage");
		registerSusanooStageDetail("susanoo_stage_3", "Humanoid",
				3, 75, 30, 150,
				0.35, "Press Susanoo again from Skeleton");
		registerSusanooStageDetail("susanoo_stage_4", "Complete",
				4, 85, 40, 250,
				0.45, "Press Susanoo again from Humanoid");
		// Stage 5 passes its acquisition sentence as a String in place of a kill count, so Java
		// selects the overload that takes text.
		registerSusanooStageDetail("susanoo_stage_5", "Perfect",
				5, 95, 50,
				"Private single-player: defeat 100 owner-bound hostile shinobi NPCs while using Complete Susanoo (Stage 4). "
						+ "Multiplayer: defeat the same number of Uchiha players; each player victim counts once per 10 minutes.",
				0.6, "Press Susanoo again from Complete; press again to dismiss");

		// Weapon entries are fixed text apart from rawAmount figures, which print as written
		// without cost scaling.
		register("susanoo_weapon_stage_3", "Variant-aware Stage 3 Susanoo weapon slot.",
				row("Weapon", "Bow of Susanoo (Sasuke); Totsuka Blade (Itachi); Susanoo Drill (Shisui)", "control"),
				row("Use", "Sasuke: hold to aim, release to fire. Itachi and Shisui: press to equip or dismiss; no activation cost", "control"),
				row("Requires", "Unlocked Stage 3 weapon slot and active Humanoid, Complete, or Perfect Susanoo", "control"),
				row("Cost", rawAmount(100.0) + " base chakra per released bow shot; Totsuka and Drill equip for free", "cost"),
				row("Cooldown", "Bow of Susanoo: 20 seconds before scaling. Totsuka and Drill: no equip cooldown", "time"),
				row("Epic Fight", "Totsuka: one-handed sword. Drill: Nuibari's thrusting spear style", "control"),
				row("Bow Projectile", "4 blocks/tick, 160-block maximum range, 20 impact damage in an 8-block protected area", "damage"),
				row("Amaterasu Field", "Persists 5 seconds and deals 4 damage once per second to valid hostile targets", "damage"));
		// Entirely fixed text; the cost and cooldown here are written into the sentence rather
		// than computed.
		register("susanoo_yasaka_beads", "Itachi's separate bow-tier projectile ability.",
				row("Use", "Hold to form and aim Yasaka Beads; release to fire. Replaces any equipped weapon", "control"),
				row("Requires", "Itachi variant, unlocked bow-tier weapon slot, active Stage 3 or higher Susanoo", "control"),
				row("Damage", "Homes onto hostile targets and deals 20 protected AOE damage; radius scales 8/16/24 blocks in Stages 3/4/5", "damage"),
				row("Cost", "100 base chakra per release; 15-second cooldown before scaling", "cost"));
		// rawAmount(35.0) and rawAmount(50.0) print the sword damage unscaled.
		register("susanoo_weapon_stage_4", "Variant-aware Stage 4 Susanoo weapon slot.",
				row("Weapon", "Sword of Susanoo (Sasuke and Madara); Yata Mirror shield (Itachi)", "control"),
				row("Use", "Equipped automatically on entering Complete or Perfect. Press the assigned combat key to unequip or re-equip; selecting another weapon replaces it. The shell never uses your own weapon", "control"),
				row("Requires", "Unlocked Stage 4 weapon slot and active Complete or Perfect Susanoo", "control"),
				row("Epic Fight", "Sasuke/Madara: two-handed Tachi. Itachi: Epic Fight shield blocking; equips Yata alone", "control"),
				row("Yata Guard", "Hold use to guard for up to 5 seconds; releasing or exhausting guard starts 3 seconds of recovery. Frontal damaging jutsu have a 50% chance to return their damage to the caster", "control"),
				row("Activation", "No chakra cost or cooldown", "cost"),
				row("Complete M1", rawAmount(35.0) + " damage per sword hit before defenses while in Complete Susanoo", "damage"),
				row("Perfect M1", rawAmount(50.0) + " damage per sword hit before defenses while in Perfect Susanoo", "damage"));
		register("susanoo_weapon_stage_5", "Variant-aware Stage 5 Susanoo weapon slot.",
				row("Weapon", "Dual Sword of Susanoo (Sasuke and Madara); Totsuka Blade and Yata Mirror (Itachi)", "control"),
				row("Use", "Equipped automatically on entering Complete or Perfect. Press the assigned combat key to unequip or re-equip; selecting another weapon replaces it. The shell never uses your own weapon", "control"),
				row("Requires", "Unlocked Stage 5 weapon slot; Itachi requires active Perfect Susanoo. Sasuke and Madara may also use Complete", "control"),
				row("Epic Fight", "Sasuke/Madara: dual swords. Itachi: one-handed Totsuka sword and offhand Yata shield", "control"),
				row("Yata Guard", "5-second guard, 3-second recovery; 50% chance to reflect frontal jutsu damage to its caster", "control"),
				row("Activation", "No chakra cost or cooldown", "cost"),
				row("Complete M1", rawAmount(35.0) + " damage per sword hit before defenses while in Complete Susanoo", "damage"),
				row("Perfect M1", rawAmount(50.0) + " damage per sword hit before defenses while in Perfect Susanoo", "damage"),
				row("Flight", "Swords remain visible during Perfect flight, but flight melee stays blocked", "control"));
	}
	/**
	 * An adapter overload that turns a kill count into acquisition text and then delegates. For
	 * example, 150 gives "Automatically earned at 150 eligible PvE or PvP kills".
	 */
	private static void registerSusanooStageDetail(String requirementId, String stageName, int stage,
			int level, int genjutsu, int kills, double resistance, String cycleText) {
		registerSusanooStageDetail(requirementId, stageName, stage, level, genjutsu,
				"Automatically earned at " + kills + " eligible PvE or PvP kills", resistance, cycleText);
	}

	/**
	 * Registered stat gates take precedence, printed in the map's order as "Name value" pairs such
	 * as "Genjutsu 30, Chakra 20". The fallback Genjutsu figure is used only when the requirement
	 * is missing or has no stat gates. Unlike requireRequirement, a missing requirement does not
	 * throw here.
	 */
	private static String susanooStatGates(String requirementId, int fallbackGenjutsu) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement != null && !requirement.getStatRequirements().isEmpty()) {
			List<String> parts = new ArrayList<>();
			for (Map.Entry<String, Integer> gate : requirement.getStatRequirements().entrySet())
				parts.add(displayStatName(gate.getKey()) + " " + gate.getValue());
			return join(parts, ", ");
		}
		return "Genjutsu " + fallbackGenjutsu;
	}
	/**
	 * The Requires row names the previous stage: Complete Stage 4 for stage 5, "Susanoo Stage n-1"
	 * for stages 2 to 4, and nothing extra for stage 1. The three stage-5 rows are null for the
	 * other stages, and register drops null rows. Upkeep is "None" for stage 1, 15 for stage 5,
	 * and SusanooModeSystem.upkeepPerSecond(stage, false) in between.
	 */
	private static void registerSusanooStageDetail(String requirementId, String stageName, int stage, int level,
			int genjutsu, String acquisitionText, double resistance, String cycleText) {
		register(requirementId,
				stage == 5
						? "Perfect Susanoo Stage 5 progression milestone."
						: "Susanoo " + stageName + " stage " + stage + " progression milestone.",
				row("Requires", "Uchiha, supported awakened Mangekyo"
						+ (stage == 5 ? ", Complete Susanoo Stage 4" : stage > 1 ? ", Susanoo Stage " + (stage - 1) : "")
						+ ", permanent assigned color, Level " + level + ", and " + susanooStatGates(requirementId, genjutsu), "control"),
				row("Acquisition", acquisitionText, "control"),
				row("Activation", activationCost(requirementId), "cost"),
				row("Upkeep", stage == 1 ? "None"
						: rawAmount(stage == 5
								? 15.0
								: SusanooModeSystem.upkeepPerSecond(stage, false)) + " chakra per sec", "cost"),
				row("Damage Resistance", percentValue(resistance)
						+ "; excludes void, starvation, drowning, and creative-bypass damage", "defense"),
				row("Cycle", cycleText, "control"),
				stage == 5 ? row("Appearance",
						"Sasuke, Madara, Itachi, and Shisui each use their dedicated 14x winged Perfect Susanoo rig", "control")
						: null,
				stage == 5 ? row("Flight",
						"Press V to toggle powered Elytra-style flight; the mouse controls yaw and pitch, W/S raise or "
								+ "lower a persistent x1-x3 throttle, and A/D bank up to 30 degrees before automatically "
								+ "leveling; altitude follows look pitch with no Space/Shift lift, while dives can "
								+ "temporarily exceed the selected throttle; the camera, cockpit, and complete winged "
								+ "body share the same banked flight frame; ground launch starts at x2 with a "
								+ seconds(40) + " cubic bonus, midair starts "
								+ "at x1, and holding W raises throttle to x" + rawAmount(3.0) + " over 10 seconds; every "
								+ "Perfect variant loops its authored wings over the shared flight pose", "control") : null,
				stage == 5 ? row("Flight Upkeep",
						"Adds " + rawAmount(10.0)
						+ " chakra/sec at x1 -> "
						+ rawAmount(30.0)
						+ " chakra/sec at x3 (" + rawAmount(25.0)
						+ " -> " + rawAmount(45.0)
						+ " total with Perfect upkeep)", "cost") : null,
				row("Duration", stage == 5
						? "Active until finally dismissed"
						: "Active until advanced or finally dismissed", "time"),
				row("Cooldown", scaledRequirementCooldown("susanoo") + " after final dismissal only", "time"),
				row("Compatibility", "Can coexist with ordinary modes, dojutsu, and Rock Armor", "control"));
	}
	/**
	 * The absorption figures are literals: 20 to 40, and 20 + 0.5 x Fortitude + 0.2 x Chakra. They
	 * are not read from a balance class. The 400-tick duration prints as "20 sec" and the fixed
	 * 1000-tick cooldown as "50 sec".
	 */
	private static void registerRockArmorDetail() {
		register("earth_release_rock_armor",
				"Twenty-second stone shell that absorbs eligible damage into a stat-scaled durability pool.",
				row("Requirements", registeredRequirements("earth_release_rock_armor") + "; Earth Spikes progression node", "control"),
				row("Activation", activationCost("earth_release_rock_armor"), "cost"),
				row("Upkeep", "None", "cost"),
				row("Max Absorption", trim(20.0) + " -> "
						+ trim(40.0) + " damage; "
						+ trim(20.0) + " + "
						+ trim(0.5) + " x Fortitude + "
						+ trim(0.2) + " x Chakra, clamped", "defense"),
				row("Damage Resistance", "Absorbs eligible incoming damage until the durability pool is depleted", "defense"),
				row("Damage Exceptions", "No absorption for void, starvation, drowning, custom water-drowning, or creative-bypass damage", "warning"),
				row("Duration", seconds(400) + " maximum", "time"),
				row("Cooldown", fixedCooldown(1000) + " fixed after break, expiry, or exclusive-jutsu cancellation", "time"),
				row("Movement", "No movement-speed penalty", "control"),
				row("Recast", "Cannot reactivate while the shell is active", "control"),
				row("Compatibility", "Can coexist with ordinary modes, dojutsu, and Susanoo; exclusive-jutsu boundaries cancel it", "control"));
	}

	/**
	 * Burn rows use secondsValue, which takes seconds directly, while seconds takes ticks.
	 * secondsValue(4.0) prints "4 sec", whereas seconds(4) would print "0.2 sec".
	 */
	private static void registerBasicNatureDetails() {
		register("fire_phoenix_flower", "Scattered tracking fire volley.",
				row("Cost", amount(35.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("fire_phoenix_flower", 140), "time"),
				row("Shots", "12 fire projectiles", "damage"), row("Damage", damage(1.0F) + " per hit", "damage"),
				row("Splash", damage(0.2F) + " per target", "damage"), row("Splash Area", blocks(3.0) + " radius", "range"),
				row("Burn", secondsValue(4.0), "damage"), row("Range", blocks(30.0), "range"));
		// The 12-tick charge prints as "0.6 sec". Forge projections omit this entry's "Area" row,
		// because isTierDynamicBaseRow names it for fire_great_fireball.
		register("fire_great_fireball", "Charged fireball with AoE burn.",
				row("Cost", amount(55.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("fire_great_fireball", 200), "time"),
				row("Charge", seconds(12), "time"),
				row("Damage", damage(10.0F) + " direct / " + damage(7.0F) + " AoE", "damage"),
				row("Area", blocks(5.0) + " radius", "range"), row("Burn", secondsValue(6.0), "damage"), row("Control", "Impact knockback", "control"));
		register("fire_destroyer_flame", "Wide flame wave.",
				row("Cost", amount(80.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("fire_destroyer_flame", 100), "time"),
				row("Range", blocks(15.0), "range"), row("Damage", damage(18.0F), "damage"), row("Burn", secondsValue(8.0), "damage"),
				row("Duration", seconds(22), "time"), row("Area", "Expanding flame front", "range"));
		// The 46-tick duration prints as "2.3 sec"; the pulse count is fixed text.
		register("water_release_shark_bullet", "Forward water barrage.",
				row("Cost", amount(50.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("water_release_shark_bullet", 160), "time"),
				row("Range", blocks(20.0), "range"), row("Duration", seconds(46), "time"),
				row("Damage", damage(2.0F) + " per pulse", "damage"), row("Pulses", "8 hits", "damage"),
				row("Effect", "Cone-shaped water pressure", "control"));
		// Forge projections omit the "Shots" and "Area" rows of this entry through
		// isTierDynamicBaseRow. The 120-tick drowning effect prints as "6 sec".
		register("water_release_water_dragon", "Tiered water-dragon volley.",
				row("Cost", amount(85.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("water_release_water_dragon", 280), "time"),
				row("Charge", seconds(32), "time"),
				row("Shots", "1 dragon at base tier", "damage"), row("Damage", damage(4.0F) + " per direct hit", "damage"),
				row("Splash", damage(2.8F) + " per nearby target", "damage"), row("Area", blocks(4.0) + " base splash radius", "range"),
				row("Control", seconds(120) + " drowning effect", "control"));
		// blocks(5.25) prints "5.25 blocks". The 48-tick duration prints as "2.4 sec" and the
		// 28-tick slowness as "1.4 sec".
		register("earth_release_earth_spikes", "Projectile into spike field.",
				row("Cost", amount(70.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("earth_release_earth_spikes", 250), "time"),
				row("Damage", damage(8.0F) + " direct", "damage"), row("Field", blocks(5.25) + " radius", "range"),
				row("Duration", seconds(48), "time"), row("DoT", damage(1.5F) + " per pulse", "damage"),
				row("Control", seconds(28) + " slowness", "control"));
		// Placed between Earth Spikes and the lightning entries, which fixes where Rock Armor
		// appears in all().
		registerRockArmorDetail();
		// The seven orbs each zap every 12 ticks ("0.6 sec"). damage(1.6F) and damage(0.8F) print
		// "1.6" and "0.8" after trim hides the float error.
		register("lightning_release_lightning_ball",
				"Floating lightning orbs that each discharge once.",
				row("Cost", amount(45.0) + " chakra", "cost"),
				row("Cooldown",
						scalableCooldown("lightning_release_lightning_ball",
								200), "time"),
				row("Duration", seconds(100), "time"),
				row("Orbs", "7 orbs, one zap each every "
						+ seconds(12), "control"),
				row("Range",
						blocks(10.0) + " zap / "
								+ blocks(5.0) + " chain", "range"),
				row("Damage",
						damage(1.6F) + " primary / "
								+ damage(0.8F)
								+ " chain", "damage"),
				row("Control",
						seconds(32)
								+ " slowness per zap", "control"));
		// The full-field damage comes from StaticForceCastHelper, so it follows that class; the
		// base 12 and the other figures are literals.
		register("lightning_release_static_force", "Point-blank lightning field.",
				row("Cost", amount(45.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("lightning_release_static_force", 200), "time"),
				row("Area", blocks(9.6) + " radius", "range"), row("Damage", damage(12.0F) + " base / " + damage(StaticForceCastHelper.getFullFieldDamage()) + " full field", "damage"),
				row("Duration", seconds(40), "time"), row("Control", seconds(16) + " slowness", "control"), row("Effect", "Damage falls off with distance", "damage"));
		register("wind_release_vacuum_wave", "Piercing wind blade.",
				row("Cost", amount(45.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("wind_release_vacuum_wave", 120), "time"),
				row("Range", blocks(30.0), "range"), row("Damage", damage(14.0F), "damage"), row("Pierce", "Up to 2 extra targets", "damage"),
				row("Hitbox", blocks(1.35) + " radius", "range"), row("Control", "Light knockback", "control"));
		// Forge projections omit this entry's "Range" row through isTierDynamicBaseRow.
		register("wind_release_breakthrough", "Channeled wind cone.",
				row("Cost", amount(65.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("wind_release_breakthrough", 180), "time"),
				row("Range", blocks(8.0), "range"), row("Channel", "Up to " + seconds(100), "time"), row("DoT", damage(1.0F) + " per pulse", "damage"),
				row("Special", "Disrupts projectiles", "control"));
	}

	/**
	 * Explosion Release costs come from the registry, and cooldowns are scaled from literal bases.
	 * The "if all land" totals are separate literals (8 x 21 = 168, 6 x 24 = 144) and are not
	 * computed from the per-unit damage.
	 */
	private static void registerExplosionReleaseDetails() {
		register("explosion_c1_spiders",
				"Eight clay spiders drop from your palm and scuttle along the ground toward nearby enemies, each popping on contact.",
				row("Acquisition", "Unlock for 3 JP with Explosion Release after Rock Armor and Static Force", "control"),
				row("Cost", requirementCost("explosion_c1_spiders"), "cost"),
				row("Cooldown", scalableCooldown("explosion_c1_spiders", 360), "time"),
				row("Swarm", "8 spiders fan out and crawl toward enemies within " + blocks(24.0)
						+ " for up to " + seconds(160), "range"),
				row("Damage", damage(21.0F) + " per spider in a " + blocks(2.5)
						+ " blast / " + damage(168.0F) + " if all land", "damage"),
				row("Counterplay", "They crawl on the ground and slowly: jump them, outrun them, or get above them",
						"warning"));

		register("explosion_c1_birds",
				"Six clay birds burst from your hands, fan out, then hunt down enemies and dive into them.",
				row("Acquisition", "Unlock for 3 JP after C1: Clay Spiders", "control"),
				row("Cost", requirementCost("explosion_c1_birds"), "cost"),
				row("Cooldown", scalableCooldown("explosion_c1_birds", 400), "time"),
				row("Flight", "6 birds; loose homing on enemies within " + blocks(32.0), "range"),
				row("Damage", damage(24.0F) + " per bird in a " + blocks(3.0)
						+ " blast / " + damage(144.0F) + " if all land", "damage"),
				row("Counterplay", "Birds turn slowly and commit to a straight dive in the last "
						+ blocks(2.5) + ": a late sidestep makes them miss", "warning"));

		// Math.round(600.0F) returns the int 600, so the health prints without a decimal part. The
		// 800-tick mount time prints as "40 sec".
		register("explosion_c2_dragon",
				"Mould a great clay dragon with both palm mouths and ride it seated between its wings. It spits homing mini-dragons and drops clay mines; when you leave it or it is spent it flies at your crosshair and explodes.",
				row("Acquisition", "Unlock for 4 JP after C1: Clay Birds", "control"),
				row("Cost", requirementCost("explosion_c2_dragon"), "cost"),
				row("Cooldown", scalableCooldown("explosion_c2_dragon", 2400), "time"),
				row("Mount", "Rideable flying dragon for " + seconds(800) + "; "
						+ Math.round(600.0F) + " health", "time"),
				row("Missiles", "Left click: 6 homing mini-dragons, " + damage(52.0F)
						+ " in a " + blocks(4.5) + " blast", "damage"),
				row("Mines", "Right click: 4 clay mines, " + damage(34.0F)
						+ " in a " + blocks(3.5) + " blast", "damage"),
				row("Dive", "When you leave it or time runs out, it flies to where you aimed and blows: "
						+ damage(112.0F) + " in a " + blocks(7.0) + " blast", "damage"));

		// The drop waits 50 ticks ("2.5 sec") after release, and aiming ends by itself after 100
		// ticks ("5 sec").
		register("explosion_c3",
				"Deidara's masterpiece: a clay statue swells to a giant and drops on the aimed ground. It flashes white, then levels everything around it.",
				row("Acquisition", "Unlock for 5 JP after C2: Clay Dragon", "control"),
				row("Cost", requirementCost("explosion_c3"), "cost"),
				row("Cooldown", scalableCooldown("explosion_c3", 4800), "time"),
				row("Aim", "Hold to aim, release to drop: a landing ring follows the crosshair ground within "
						+ blocks(40.0) + " (drops by itself after " + seconds(100) + ")", "control"),
				row("Drop", "Lands " + seconds(50) + " after release; nothing is spent on an aim with no ground",
						"range"),
				row("Damage", damage(360.0F) + " at the centre to " + damage(120.0F)
						+ " at the edge of a " + blocks(14.0) + " blast", "damage"),
				row("Counterplay", "Its shadow and a warning ring mark the landing for the whole fall: get out, or behind cover",
						"warning"));

		// The stack cap 8 is joined as a plain int. The full-stack figure of 416 is a separate
		// literal equal to 52 x 8.
		register("explosion_c4_karura",
				"Spit out a giant clay clone of yourself. It walks at the enemy, swells and bursts into an invisible cloud of microscopic bombs. Anyone who breathes them in is destroyed from within on \"Katsu\".",
				row("Acquisition", "Unlock for 5 JP after C3", "control"),
				row("Cost", requirementCost("explosion_c4_karura"), "cost"),
				row("Cooldown", scalableCooldown("explosion_c4_karura", 6000), "time"),
				row("Clone", "Walks toward the crosshair enemy within " + blocks(32.0)
						+ ", then swells for " + seconds(84), "time"),
				row("Haze", blocks(10.0) + " micro-bomb cloud for " + seconds(120) + "; one stack every "
						+ seconds(15) + " inside, up to " + 8, "range"),
				row("Katsu", damage(52.0F) + " per stack / " + damage(416.0F)
						+ " at full stacks when the haze ends; press again to detonate early", "damage"),
				row("Counterplay", "Leave the haze: stacks only build while you breathe it", "warning"));
	}

	/**
	 * Runs the Explosion Release group first, then the remaining advanced releases. Entries that
	 * have only generic text go through registerAdvancedRelease.
	 */
	private static void registerAdvancedReleaseDetails() {
		registerExplosionReleaseDetails();
		// Cost and cooldown both come from the registered requirement, so this entry changes
		// whenever that requirement does.
		register("boil_steam_explosion", "Fast short-range steam burst.", row("Cost", requirementCost("boil_steam_explosion"), "cost"),
				row("Cooldown", requirementCooldown("boil_steam_explosion"), "time"), row("Duration", seconds(13), "time"),
				row("Area", "Expanding steam plume at 2x speed", "range"), row("Damage", damage(20.0F) + " regular / "
						+ damage(15.0F) + " crouch", "damage"),
				row("Special", "Crouch variant dispels water and ice jutsu", "control"));
		// trim shows 13.939999999999998 as "13.94" and the float 0.7225F as "0.72", because values
		// that are not whole or tenths are rounded to two places.
		register("boil_skilled_mist", "Fast channeled corrosive mist.", row("Cost", amount(104.0) + " chakra per sec", "cost"),
				row("Cooldown", scalableCooldownRange("boil_skilled_mist", 96, 416), "time"), row("Channel", "Up to " + seconds(100), "time"),
				row("Mist", "Drifting volume follows each emitted direction", "time"),
				row("Reach", "Up to " + blocks(13.939999999999998), "range"), row("Linger", seconds(58), "time"),
				row("Damage", damage(0.7225F) + " every " + seconds(2), "damage"),
				row("Knockback", "None", "control"));
		// trim rounds each float damage to two places: 11.43, 9.85, 7.38 and 6.15. The per-second
		// cost goes through amount and exactScalar, so it can show up to six decimals.
		register("dust_primitive_world_cylinder", "Automatic particle-style beam.",
				row("Cost", amount(22.727272727272727) + " chakra per sec", "cost"),
				row("Cooldown", scalableCooldown("dust_primitive_world_cylinder", 800), "time"),
				row("Charge", seconds(40) + " automatic", "time"), row("Range", blocks(30.0), "range"),
				row("Hitbox", blocks(2.025) + " radius", "range"),
				row("Damage", damage(11.428572F) + " -> " + damage(9.846154F) + " -> "
						+ damage(7.3846154F) + " -> " + damage(6.1538463F)
						+ " every " + seconds(3) + " across four " + seconds(40) + " phases; "
						+ damage(464.0F) + " max per target", "damage"));
		// Cost and cooldown come from the registry. blocks(0.58) prints "0.58 blocks".
		register("dust_primitive_world_cube", "Lightly tracking Dust cube barrage.",
				row("Cost", requirementCost("dust_primitive_world_cube"), "cost"), row("Cooldown", requirementCooldown("dust_primitive_world_cube"), "time"),
				row("Barrage",
						"Up to 6 cubes / " + seconds(40), "time"),
				row("Range", blocks(12.0), "range"),
				row("Hitbox", blocks(0.58) + " radius with light tracking", "range"),
				row("Area", blocks(2.5) + " detonation radius", "range"),
				row("Damage", damage(24.0F) + " per detonation", "damage"),
				row("Impact", "Detonates on hit or max range", "control"));
		// Shares the damage sequence and charge with the cylinder but uses a 2.4-block base
		// hitbox.
		register("dust_primitive_world_drill", "Automatic drilling particle-style beam.",
				row("Cost", amount(22.727272727272727) + " chakra per sec", "cost"),
				row("Cooldown", scalableCooldown("dust_primitive_world_drill", 800), "time"),
				row("Charge", seconds(40) + " automatic", "time"),
				row("Range", blocks(30.0), "range"),
				row("Hitbox", blocks(2.4) + " base radius", "range"),
				row("Damage", damage(11.428572F) + " -> " + damage(9.846154F) + " -> "
						+ damage(7.3846154F) + " -> " + damage(6.1538463F)
						+ " every " + seconds(3) + " across four " + seconds(40) + " phases; "
						+ damage(464.0F) + " max per target", "damage"));
		// The cooldown range scales 160 and 480 ticks separately, and the 160-tick channel prints
		// as "8 sec".
		register("ice_shattering_ice_spear", "Held Ice Release spike field.", row("Start Cost", amount(75.0) + " chakra", "cost"),
				row("Pulse Cost", amount(1.5) + " chakra per patch", "cost"),
				row("Range", blocks(25.0), "range"), row("Channel", "Up to " + seconds(160), "time"),
				row("Field", blocks(3.0) + " radius", "range"), row("Ceiling", "Telegraphs then falls", "control"),
				row("Damage", damage(5.0F) + " ground / " + damage(8.0F) + " falling", "damage"),
				row("Cooldown", scalableCooldownRange("ice_shattering_ice_spear", 160, 480), "time"));
		// The 400-tick duration prints as "20 sec", and the cooldown scales a 1000-tick base.
		register("ice_sword", "Temporary Ice Release melee state.", row("Cost", amount(60.0) + " chakra", "cost"),
				row("Duration", seconds(400), "time"), row("Cooldown", scalableCooldown("ice_sword", 1000), "time"),
				row("Melee", "+" + damage(10.0F) + " damage", "damage"),
				row("Cleanup", "Cleared on expiry, death, logout, or dimension change", "control"));
		// rawAmount prints the mirror HP unscaled, while the upkeep goes through amount.
		register("ice_demonic_ice_mirrors", "Toggle an Ice Release mirror dome.", row("Upkeep", amount(60.0) + " chakra per sec", "cost"),
				row("Duration", "Up to " + seconds(200), "time"),
				row("Health", rawAmount(80.0) + " mirror HP", "control"),
				row("Bounds", blocks(5.65) + " hollow shell", "range"),
				row("Defense", "Caster cannot be attacked while active", "control"),
				row("Weakness", "25% more damage from Fire, Lava, and Boil jutsu", "damage"),
				row("Attacks", "Homing ice spikes at trapped targets", "damage"),
				row("Cooldown", scalableCooldown("ice_demonic_ice_mirrors", 800), "time"));
		// Produces the four-row template with a "Control" effect row, which defaultRowColor
		// colours as control.
		registerAdvancedRelease("ice_release_ice_dragon", "Large ice projectile.", "Control", "Freezing-style pressure");
		// The cost is per rock. The ground-hit pulse comes every 20 ticks for 120 ("6 sec"), and
		// the Slowness duration uses secondsValue, so 5.0 means seconds.
		register("lava_release_scorching_stream_rock", "Held Lava Release molten-rock barrage.", row("Cost", amount(65.0) + " chakra per rock", "cost"),
				row("Channel", "Up to " + seconds(80), "time"), row("Shots", "Up to 3 rocks", "damage"),
				row("Area", blocks(12.0) + " falloff radius", "range"),
				row("Damage", damage(28.0F) + " -> " + damage(8.0F), "damage"),
				row("Ground Hit", blocks(5.0) + " pulse every " + seconds(20) + " for "
						+ seconds(120) + ", Slowness II "
						+ secondsValue(5.0), "control"),
				row("Burn", secondsValue(6.0), "damage"),
				row("Special", "Penetrates wind, water, and ice jutsu", "control"), row("Cooldown", scalableCooldown("lava_release_scorching_stream_rock", 600), "time"));
		// damage(0.0F) prints "0". The 600-tick projectile limit prints as "30 sec".
		register("lava_release_quicklime_congealing", "Lava Release control splat projectile.",
				row("Cost", amount(90.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("lava_release_quicklime_congealing", 880), "time"),
				row("Projectile", "Gravity glob up to " + seconds(600), "time"),
				row("Field",
						blocks(5.0) + " for " + seconds(120)
								+ " + " + seconds(200) + " fade", "range"),
				row("Contact", "Checked every " + seconds(5), "time"),
				row("Control", "Root + silence for exactly " + seconds(40)
						+ ", once per cast", "control"),
				row("Damage", damage(0.0F), "damage"));
		// The three orbs and the per-orb cap are text; the 40-tick duration prints as "2 sec".
		register("scorch_extremely_steaming_murder", "Summon all 3 Scorch orbs, then recast to latch them onto a target automatically.",
				row("Cost", amount(55.0) + " chakra per cast", "cost"),
				row("Cooldown", scalableCooldown("scorch_extremely_steaming_murder", 80), "time"),
				row("Orbs", "3 orbiting Scorch orbs from one cast", "control"),
				row("Recast", "All 3 latch onto your combat target or the nearest enemy", "control"), row("Damage", damage(40.0F) + " cap per orb", "damage"),
				row("Duration", seconds(40), "time"), row("Range", blocks(8.0), "range"));
		// exactAmount prints the projectile speed 2.475 as written, without the cost scaling that
		// amount applies.
		register("scorch_great_steaming_blast", "Consume 3 Scorch orbs into an automatically charged projectile.",
				row("Requires", "3 active Scorch orbs", "control"),
				row("Cost", amount(120.0) + " chakra", "cost"),
				row("Charge", seconds(40) + " automatic", "time"),
				row("Projectile", exactAmount(2.475) + " blocks per tick with light gravity", "range"),
				row("Impact", damage(62.0F) + " damage", "damage"),
				row("Area", blocks(64.0) + " radius", "range"),
				row("Cooldown", scalableCooldown("scorch_great_steaming_blast", 800) + " begins on launch", "time"));
		// exactAmount(1.1) prints the flight speed unscaled, while amount(5.0) scales the chakra
		// removed per tick of grinding.
		register("magnet_black_iron",
				"A wave of iron sand that bites shut round one selected opponent like jaws, grinds, then crushes "
						+ "the coffin.", row("Cost", amount(45.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("magnet_black_iron", 720), "time"),
				row("Lock", blocks(20.0) + " crosshair target", "range"), row("Flight",
						exactAmount(1.1) + " blocks per tick / " + seconds(40) + " max",
						"range"),
				row("Encasement",
						seconds(60) + " root, silence, charging block, and pull", "control"),
				row("Damage", damage(12.0F) + " on contact, "
						+ damage(2.0F) + " + "
						+ amount(5.0) + " chakra every "
						+ seconds(4) + ", "
						+ damage(33.0F) + " crush", "damage"));
		// The walls close 34 ticks ("1.7 sec") after the cast; the crush root lasts "1 sec".
		register("earth_release_sandwich",
				"Two half-domes of rock break out of the ground on either side of the target and slam shut "
						+ "on everyone between them.",
				row("Acquisition", "Unlock for 3 JP with Earth "
						+ "Release after Rock Armor", "control"),
				row("Cost", requirementCost("earth_release_sandwich"), "cost"),
				row("Cooldown", scalableCooldown("earth_release_sandwich", 600), "time"),
				row("Target", "Crosshair enemy, else the nearest visible enemy within "
						+ blocks(18.0) + ", else the aimed ground", "range"),
				row("Walls", "Rise along the line from you, close " + seconds(34)
						+ " after the cast and hold anyone between them in", "time"),
				row("Damage", damage(55.0F)
						+ " to each enemy crushed", "damage"),
				row("Control", seconds(20)
						+ " root and silence on a crush", "control"),
				row("Counterplay", "Run forward or back out of the gap, never sideways; full cover blocks the "
						+ "crush", "warning"));
		// The vortex lasts 16 ticks ("0.8 sec"), the soak 60 ticks ("3 sec") and the flood slow
		// 140 ticks ("7 sec").
		register("water_release_colliding_wave",
				"A water vortex spirals up round you, turning projectiles and hits, then bursts into a curling "
						+ "wave that sweeps the field and floods it.",
				row("Acquisition", "Unlock for 3"
						+ " JP with Water Release after Water Dragon", "control"),
				row("Cost", requirementCost("water_release_colliding_wave"), "cost"),
				row("Cooldown", scalableCooldown("water_release_colliding_wave", 480), "time"),
				row("Vortex", seconds(16) + " planted; turns "
						+ "projectiles and cancels hits on you; no other jutsu", "control"),
				row("Wave", "220 degree arc toward the target "
						+ "(else your look) out to " + blocks(13.0), "range"),
				row("Damage", damage(40.0F)
						+ " to each enemy the front reaches, once per cast", "damage"),
				row("Control", "Thrown out along the wave, soaked "
						+ seconds(60) + " slow; the flood slows "
						+ "waders for " + seconds(140), "control"),
				row("Counterplay", "Get above the crest, behind the caster or behind full cover; stun or "
						+ "silence collapses the vortex", "warning"));
		// The gather takes 14 ticks ("0.7 sec"). The 72 total is a separate literal equal to 9 x
		// 8.
		register("storm_laser_circus",
				"A halo of light gathers between your hands, then splits into curving lasers that fan out "
						+ "and home in on the target.",
				row("Acquisition", "Unlock for 3 JP with Storm Release "
						+ "after Water Dragon and Static Force", "control"),
				row("Cost", requirementCost("storm_laser_circus"), "cost"),
				row("Cooldown", scalableCooldown("storm_laser_circus", 320), "time"),
				row("Target", "Crosshair enemy, else the nearest visible enemy within "
						+ blocks(32.0) + "; a lost target is replaced like Sai's lions",
						"range"),
				row("Volley", "9 beams after a " + seconds(14) + " gather; "
						+ "they home on the target until they land", "range"),
				row("Damage", damage(8.0F) + " per beam / "
						+ damage(72.0F)
						+ " if all land", "damage"),
				row("Counterplay", "Each beam stops on the first block in its path: break line of sight",
						"warning"));
		// blocks(3.0) and blocks(48.0) print "3 blocks" and "48 blocks"; the paralysis lasts 20
		// ticks ("1 sec").
		register("storm_black_panther",
				"A panther of black lightning crouches at your side, then chases its target along the ground, "
						+ "striking every enemy it runs through.",
				row("Acquisition", "Unlock for 3 JP after Laser Circus",
						"control"),
				row("Cost", requirementCost("storm_black_panther"), "cost"),
				row("Cooldown", scalableCooldown("storm_black_panther", 400), "time"),
				row("Chase", "Crosshair enemy, else the nearest visible enemy within "
						+ blocks(32.0) + "; always faster than its target, bounds "
						+ "up to " + blocks(3.0) + " ledges and pounces on jumpers",
						"range"),
				row("Damage",
						damage(45.0F) + " to each enemy it runs through",
						"damage"),
				row("Paralysis", seconds(20)
						+ " root and silence on hit", "control"),
				row("Counterplay", "Walls taller than its bound and deep drops stop it; it gives out after "
						+ blocks(48.0), "warning"));
		// The spears fire after 8 and 18 ticks, printed as "0.4 sec" and "0.9 sec".
		register("magnet_iron_sand_gathering_assault",
				"Iron sand compressed into two spinning drill-spears; a target struck by both is crushed by "
						+ "the Giant Hammer.",
				row("Cost", amount(75.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("magnet_iron_sand_gathering_assault", 760), "time"),
				row("Range", blocks(16.0), "range"),
				row("Launch", "Spears fire after " + seconds(8)
						+ " and " + seconds(18), "time"),
				row("Spear", damage(55.0F) + " in a "
						+ blocks(3.0) + " radius", "damage"),
				row("Giant Hammer", "Both spears on one target: "
						+ damage(65.0F) + " in a "
						+ blocks(3.5) + " radius", "damage"),
				row("Control", seconds(30)
						+ " root + silence; dual hit adds " + seconds(40) + " root",
						"control"));
		// This id is separate from storm_laser_circus, so both entries exist side by side.
		register("storm_release_laser_circus", "Storm laser barrage.", row("Cost", requirementCost("storm_release_laser_circus"), "cost"),
				row("Cooldown", scalableCooldown("storm_release_laser_circus", 60), "time"), row("Effect", "Guided lightning-water lasers", "control"),
				row("Special", "Advanced release jutsu", "control"));
		register("storm_release_black_hunting", "Dark storm strike.", row("Cost", requirementCost("storm_release_black_hunting"), "cost"),
				row("Cooldown", scalableCooldown("storm_release_black_hunting", 100), "time"), row("Damage", "Focused storm hit", "damage"),
				row("Special", "Advanced release jutsu", "control"));
		// The three clay_release ids are separate from the explosion_c ids registered earlier, so
		// they do not clash.
		registerAdvancedRelease("clay_release_c1_birds", "Explosive clay birds.", "Effect", "Flying clay explosives");
		registerAdvancedRelease("clay_release_c1_spiders", "Explosive clay spiders.", "Effect", "Ground clay explosives");
		registerAdvancedRelease("clay_release_c2_dragon", "Heavy clay dragon.", "Damage", "Large explosive summon");
		register("crystal_release_shuriken_wild_dance", "Wide Crystal Release shard burst.", row("Cost", amount(30.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("crystal_release_shuriken_wild_dance", 200), "time"), row("Range", blocks(27.0), "range"),
				row("Shards", "12 lanes", "damage"), row("Damage", damage(3.0F) + " per shard", "damage"),
				row("Control", "Light knockback on hit", "control"));
		register("crystal_release_crimson_fruit", "Crystal projectile that traps targets.", row("Cost", amount(10.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("crystal_release_crimson_fruit", 150), "time"), row("Projectile", "Single crystal seed", "range"),
				row("Control", seconds(100) + " root/silence", "control"),
				row("Pulse", "2 follow-up control pulses", "control"), row("Damage", "None", "damage"));
		register("s_06_p_naruto_six_path_cycle", "Sequential Six Paths orb volley.",
				row("Cost", amount(250.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("s_06_p_naruto_six_path_cycle", 200), "time"), row("Volley", "8 no-gravity orbs", "damage"),
				row("Damage", damage(10.0F) + " per follow-up orb", "damage"), row("Lifetime", seconds(200), "time"));
		register("s_06_p_obito_truth_seeking_blast", "Truth-Seeking orb impact burst.", row("Cost", amount(150.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("s_06_p_obito_truth_seeking_blast", 150), "time"), row("Impact", blocks(6.0) + " radius", "range"),
				row("Damage", damage(32.0F) + " initial + pulses", "damage"), row("Pulses", "4 delayed pulses", "time"));
		register("s_06_p_obito_truth_seeking_shield", "Short Truth-Seeking defensive guard.", row("Cost", amount(200.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("s_06_p_obito_truth_seeking_shield", 150), "time"), row("Duration", seconds(40), "time"),
				row("Defense", trim(75.0) + "% damage reduction", "defense"),
				row("Tradeoff", "Heavy movement slow", "warning"));
		// The cost is the text "No chakra", with no amount call.
		register("tsuchigumo_fury", "Toggle the persistent Fury formula on your own body.",
				row("Cost", "No chakra", "cost"), row("Cooldown", scalableCooldown("tsuchigumo_fury", 80), "time"),
				row("Target", "Self only", "control"),
				row("Purpose", "Required target seal for Creation of Heaven and Earth", "control"));
		// projectTsuchigumoUpgrade replaces this entry's "Damage" and "Area" rows by label.
		// Renaming either label would leave the old base row in every projected tier next to its
		// replacement. The cooldown is a fixed 600 ticks ("30 sec").
		register("tsuchigumo_creation_of_heaven_and_earth",
				"Charge a Fury seal, then cast again to release a cascading spherical detonation.",
				row("Cost", amount(200.0) + " chakra", "cost"),
				row("Cooldown", fixedCooldown(600)
						+ " begins on detonation", "time"),
				row("Wind-up", seconds(60), "time"),
				row("Charge Slow", trim(50.0) + "% for " + seconds(100),
						"control"),
				row("Manual", "Available at 20% charge", "control"),
				row("Automatic", "Detonates at 100% charge", "time"),
				row("Detonation Pin", seconds(60)
						+ "; blast begins as the pin ends", "control"),
				row("Blast Center", "Follows the sealed target until the blast, then freezes at its final "
						+ "position", "control"),
				row("Area", blocks(10.0) + "-"
						+ blocks(60.0) + " expanding radius",
						"range"),
				row("Damage", "Tier I-III: 25-125 / 32.5-162.5 / 40-200; no terrain damage", "damage"));
		registerAdvancedRelease("mud_release_bedrock_coffin", "Mud bind and crush.", "Control", "Traps target in earth");
		registerAdvancedRelease("mud_release_mudslide", "Forward mud wave.", "Control", "Pushes and disrupts enemies");
		registerAdvancedRelease("black_lightning_thunder_cloud_inner_wave", "Black lightning field.", "Area", "Dark electric storm zone");
		registerAdvancedRelease("black_lightning_lightning_bolt", "High-cost black lightning bolt.", "Damage", "Focused dark lightning strike");
	}

	/**
	 * The effect row's colour comes from defaultRowColor: "Control" gives control, "Damage" gives
	 * damage, "Area" gives range, and "Effect" gives neutral.
	 */
	private static void registerAdvancedRelease(String requirementId, String summary, String effectLabel, String effectText) {
		register(requirementId, summary, row("Cost", requirementCost(requirementId), "cost"), row("Cooldown", requirementCooldown(requirementId), "time"),
				row(effectLabel, effectText, defaultRowColor(effectLabel)), row("Special", "Advanced release jutsu", "control"));
	}

	/**
	 * Null ids and unregistered ids both return null, so callers must handle a missing detail.
	 */
	public static AbilityDetail get(String requirementId) {
		if (requirementId == null)
			return null;
		return DETAILS.get(requirementId);
	}

	/**
	 * One forge effect of a nature upgrade, holding its translated name and its values at the
	 * current and preview tiers. projectNatureUpgrade builds one per effect row, in the same order
	 * as the rows.
	 */
	public static final class ProjectedEffect {
		private final String key;
		private final String displayName;
		private final double value;
		private final double nextValue;
		private final NatureJutsuUpgradeEffects.ValueKind kind;

		private ProjectedEffect(String key, String displayName, double value,
				double nextValue,
				NatureJutsuUpgradeEffects.ValueKind kind) {
			this.key = key;
			this.displayName = displayName;
			this.value = value;
			this.nextValue = nextValue;
			this.kind = kind;
		}

		public String getKey() {
			return key;
		}
		public String getDisplayName() {
			return displayName;
		}
		public double getValue() {
			return value;
		}
		public double getNextValue() {
			return nextValue;
		}
		public NatureJutsuUpgradeEffects.ValueKind getKind() {
			return kind;
		}
	}

	/**
	 * Tier 0 returns the registered base object itself. Higher tiers return a new, unregistered
	 * detail. Checking the tier value is left to TsuchigumoJutsuPresentation.requireUpgradeTier.
	 */
	public static AbilityDetail projectTsuchigumoUpgrade(int tier) {
		TsuchigumoJutsuPresentation.requireUpgradeTier(tier);
		AbilityDetail base = get("tsuchigumo_creation_of_heaven_and_earth");
		if (base == null) {
			throw new IllegalStateException("Tsuchigumo Creation is missing its base ability details.");
		}
		if (tier == 0) {
			return base;
		}
		float damageMultiplier = TsuchigumoChargeBalance.damageMultiplierForTier(tier);
		double maximumRadius = TsuchigumoChargeBalance.maximumRadiusForTier(tier);
		int chargeSpeedPercent = TsuchigumoChargeBalance.chargeSpeedPercentForTier(tier);
		// The per-point figure is the damage at charge 21 minus the damage at charge 20 for this
		// tier, printed with up to six decimals.
		float damagePerChargePoint =
				TsuchigumoChargeBalance.damageForCharge(21, tier)
						- TsuchigumoChargeBalance.damageForCharge(20, tier);
		List<DetailRow> rows = new ArrayList<>();
		rows.add(row("Upgrade Tier", "Tier " + TsuchigumoJutsuPresentation.tierLabel(tier) + " of III",
				"control"));
		// Both damage ends scale with the tier multiplier; a multiplier of 1.25 would give
		// "50-250".
		rows.add(row("Damage", damage(40.0F * damageMultiplier) + "-"
						+ damage(200.0F * damageMultiplier) + " (+"
						+ exactScalar(damagePerChargePoint) + " per charge point), no terrain damage",
				"damage"));
		rows.add(row("Area", blocks(10.0) + "-" + blocks(maximumRadius) + " expanding radius",
				"range"));
		// A charge speed of 100 or less reads as base speed, and 130 reads "+30% after wind-up".
		rows.add(row("Charge Speed",
				chargeSpeedPercent <= 100
						? "Base speed after wind-up"
						: "+" + (chargeSpeedPercent - 100) + "% after wind-up",
				"time"));
		// Base rows follow the four new rows in their original order, except Damage and Area,
		// which those rows replace.
		for (DetailRow baseRow : base.getRows()) {
			if (!"Damage".equals(baseRow.getLabel()) && !"Area".equals(baseRow.getLabel())) {
				rows.add(baseRow);
			}
		}
		// The summary gains one sentence, and the runtime flag is copied from the base.
		return new AbilityDetail(
				base.getSummary()
						+ " Successful Tsuchigumo rerolls advance it through Tier III.",
				rows, base.isRuntimeActive());
	}

	/**
	 * Returns null when the id has no nature upgrade definition, before the tier is checked. An
	 * unknown id with a null tier therefore returns null rather than throwing. Otherwise the
	 * detail gets a tier row, effect rows, damage rows and optional cooldown and Forge Chakra
	 * rows, followed by the remaining base rows.
	 */
	@Nullable
	public static NatureUpgradeProjection projectNatureUpgrade(String requirementId,
			NatureJutsuUpgradeTier tier) {
		NatureJutsuUpgradeDefinition definition =
				NatureJutsuUpgradeCatalog.get(requirementId);
		if (definition == null) {
			return null;
		}
		if (tier == null) {
			throw new IllegalArgumentException(
					"Nature-jutsu detail projection requires a bounded tier.");
		}
		// The base detail is looked up by the definition's own requirement id and must already be
		// registered.
		AbilityDetail base = get(definition.getRequirementId());
		if (base == null) {
			throw new IllegalStateException(
					"Nature-jutsu detail projection is missing base details for "
							+ definition.getRequirementId() + ".");
		}
		JutsuRequirement requirement = requireRequirement(definition.getRequirementId(),
				"nature-jutsu detail projection");
		// A negative authored cooldown counts as 0, and the scaled figure is evaluated at a stat
		// value of 0.
		int authoredCooldownTicks = Math.max(0, requirement.getCooldownTicks());
		int otherwiseScaledCooldownTicks = statZeroCooldownTicks(requirement,
				authoredCooldownTicks);
		// The effective cooldown is the stat-zero figure itself.
		int effectiveCooldownTicks = otherwiseScaledCooldownTicks;
		NatureJutsuUpgradeTier nextTier = tier.nextTier();
		// At the highest tier nextTier is null, so the preview repeats the current tier and each
		// "current -> next" value shows the same number twice.
		NatureJutsuUpgradeTier previewTier = nextTier == null ? tier : nextTier;
		List<ProjectedDamageComponent> damageComponents = new ArrayList<>();
		List<ProjectedEffect> effects = new ArrayList<>();
		Set<String> replacedBaseLabels = new HashSet<>();
		List<DetailRow> rows = new ArrayList<>();
		rows.add(row(forgeText("row.forge_tier"), formatForgeTier(tier), "control"));
		List<NatureJutsuUpgradeEffects.EffectValue> currentEffects =
				NatureJutsuUpgradeEffects.effectValues(
						definition.getRequirementId(), tier);
		List<NatureJutsuUpgradeEffects.EffectValue> nextEffects =
				NatureJutsuUpgradeEffects.effectValues(
						definition.getRequirementId(), previewTier);
		// The current and preview effect lists are paired by index, so they must have the same
		// size and the same key and kind at each position.
		if (currentEffects.size() != nextEffects.size()) {
			throw new IllegalStateException(
					"Nature-jutsu ability-detail effect rows do not match for "
							+ definition.getRequirementId() + ".");
		}
		for (int effectIndex = 0; effectIndex < currentEffects.size(); effectIndex++) {
			NatureJutsuUpgradeEffects.EffectValue effect = currentEffects.get(effectIndex);
			NatureJutsuUpgradeEffects.EffectValue nextEffect = nextEffects.get(effectIndex);
			if (!effect.getKey().equals(nextEffect.getKey())
					|| effect.getKind() != nextEffect.getKind()) {
				throw new IllegalStateException(
						"Nature-jutsu ability-detail effect order is not stable for "
								+ definition.getRequirementId() + ".");
			}
			// The damage multiplier uses one shared translation suffix. Every other effect uses a
			// per-jutsu suffix, "effect.<requirement id>.<effect key>".
			String labelSuffix = "damage_multiplier".equals(effect.getKey())
					? "effect.damage_multiplier"
					: "effect." + definition.getRequirementId() + "." + effect.getKey();
			String displayName = forgeText(labelSuffix);
			String displayValue = forgeText("value.current_next",
					formatForgeEffect(effect), formatForgeEffect(nextEffect));
			effects.add(new ProjectedEffect(effect.getKey(), displayName, effect.getValue(),
					nextEffect.getValue(), effect.getKind()));
			// The colour follows the value kind: blocks give range, seconds give time, multipliers
			// give damage, and any other kind, percent included, gives control.
			rows.add(row(displayName, displayValue,
					effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.BLOCKS ? "range"
							: effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.SECONDS ? "time"
									: effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.MULTIPLIER
											? "damage" : "control"));
		}
		// Each damage component names the base row it replaces, and computes its own damage at the
		// current and preview tiers.
		for (NatureJutsuUpgradeDefinition.DamageComponent component
				: definition.getDamageComponents()) {
			replacedBaseLabels.add(component.getBaseDetailRowLabel());
			double scaledDamage = component.damageAt(tier);
			double nextScaledDamage = component.damageAt(previewTier);
			String displayName = forgeDamageComponentText(definition, component, false);
			// An empty suffix skips the suffix lookup and selects the "value.damage" pattern
			// instead of "value.damage_with_suffix".
			String displaySuffix = component.getDisplaySuffix().isEmpty()
					? ""
					: forgeDamageComponentText(definition, component, true);
			damageComponents.add(new ProjectedDamageComponent(component.getKey(),
					displayName, component.getBaseDetailRowLabel(),
					component.getAuthoredDamage(), scaledDamage, nextScaledDamage,
					displaySuffix));
			// Both numbers are formatted by NatureJutsuUpgradeDisplay rather than by this class's
			// trim.
			String damageValue =
					net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDisplay
							.formatDecimal(scaledDamage);
			String nextDamageValue =
					net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDisplay
							.formatDecimal(nextScaledDamage);
			String damagePreview = forgeText("value.current_next", damageValue, nextDamageValue);
			rows.add(row(displayName,
					displaySuffix.isEmpty()
							? forgeText("value.damage", damagePreview)
							: forgeText("value.damage_with_suffix",
									damagePreview, displaySuffix),
					"damage"));
		}
		// Only jutsu with an authored cooldown get a cooldown row.
		if (authoredCooldownTicks > 0) {
			// Shows the stat-zero effective cooldown, converted from ticks to seconds.
			rows.add(row(forgeText("row.cooldown"),
					formatForgeSeconds(effectiveCooldownTicks), "time"));
		}
		// The row appears when either tier requires chakra. With 0 for the current tier and, say,
		// 10 for the preview, it reads "Chakra 0 -> 10 for full damage; below it 55-100%".
		int forgeChakra = StatRequirementTable.forgeRequirement(tier.getLevel());
		int nextForgeChakra = StatRequirementTable.forgeRequirement(previewTier.getLevel());
		if (forgeChakra > 0 || nextForgeChakra > 0) {
			rows.add(row("Forge Chakra", "Chakra " + forgeChakra + " -> " + nextForgeChakra
							+ " for full damage; below it 55-100%",
					"warning"));
		}
		Set<String> foundBaseLabels = new HashSet<>();
		// Base Cooldown rows and tier-dynamic rows are never copied. Rows that a damage component
		// replaces are recorded as found instead of copied.
		for (DetailRow baseRow : base.getRows()) {
			if ("Cooldown".equals(baseRow.getLabel())
					|| isTierDynamicBaseRow(definition.getRequirementId(), baseRow.getLabel())) {
				continue;
			}
			if (replacedBaseLabels.contains(baseRow.getLabel())) {
				foundBaseLabels.add(baseRow.getLabel());
				continue;
			}
			rows.add(baseRow);
		}
		// Every replaced label must be found among the base rows. If a component names a label
		// that is missing, or one already skipped as Cooldown or tier-dynamic, this throws.
		if (!foundBaseLabels.equals(replacedBaseLabels)) {
			throw new IllegalStateException(
					"Nature-jutsu damage metadata does not match base detail rows for "
							+ definition.getRequirementId() + ": expected "
							+ replacedBaseLabels + ", found " + foundBaseLabels + ".");
		}
		// Keeps the base summary and runtime flag; the rows are the new list.
		AbilityDetail projected = new AbilityDetail(base.getSummary(), rows, base.isRuntimeActive());
		return new NatureUpgradeProjection(definition.getRequirementId(), tier, previewTier,
				authoredCooldownTicks, otherwiseScaledCooldownTicks, effectiveCooldownTicks,
				effects, damageComponents, projected);
	}

	/**
	 * Returns null for ids without a Kekkei upgrade definition. The tier must lie between 0 and
	 * the definition's maximum. The preview tier is one higher but capped at the maximum, so at
	 * the top tier both halves of each value match. Unlike the nature projection, every base row
	 * is appended afterwards without filtering.
	 */
	@Nullable
	public static AbilityDetail projectKekkeiUpgrade(String requirementId, int tier) {
		KekkeiJutsuUpgradeDefinition definition =
				KekkeiJutsuUpgradeCatalog.get(requirementId);
		if (definition == null) {
			return null;
		}
		if (tier < 0 || tier > definition.getMaxTier()) {
			throw new IllegalArgumentException(
					"KG-jutsu detail projection requires a bounded Tier 0..III.");
		}
		AbilityDetail base = get(definition.getRequirementId());
		if (base == null) {
			throw new IllegalStateException(
					"KG-jutsu detail projection is missing base details for "
							+ definition.getRequirementId() + ".");
		}
		int previewTier = Math.min(definition.getMaxTier(), tier + 1);
		List<DetailRow> rows = new ArrayList<>();
		rows.add(row(forgeText("row.forge_tier"), formatKekkeiForgeTier(tier), "control"));
		for (KekkeiJutsuUpgradeDefinition.PreviewMetric metric
				: definition.getPreviewMetrics()) {
			String displayName = forgeText("effect." + definition.getRequirementId() + "."
					+ metric.getKey());
			String value = forgeText("value.current_next",
					formatForgeMetric(metric.valueAt(tier), metric.getKind()),
					formatForgeMetric(metric.valueAt(previewTier), metric.getKind()));
			// Uses the same kind-to-colour mapping as the nature effect rows.
			rows.add(row(displayName, value,
					metric.getKind() == NatureJutsuUpgradeEffects.ValueKind.BLOCKS ? "range"
							: metric.getKind() == NatureJutsuUpgradeEffects.ValueKind.SECONDS ? "time"
									: metric.getKind() == NatureJutsuUpgradeEffects.ValueKind.MULTIPLIER
											? "damage" : "control"));
		}
		for (KekkeiJutsuUpgradeDefinition.DamageMetric metric : definition.getDamageMetrics()) {
			// Damage metric names are translated directly under the damage key prefix, not through
			// forgeText.
			String displayName = translate("screen.iceeramen.jutsu_forge.damage."
					+ definition.getRequirementId() + "." + metric.getKey());
			String value = forgeText("value.current_next",
					net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDisplay
							.formatDecimal(metric.valueAt(tier)),
					net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDisplay
							.formatDecimal(metric.valueAt(previewTier)));
			rows.add(row(displayName, forgeText("value.damage", value), "damage"));
		}
		// Base rows, Cooldown included, follow the tier rows unchanged.
		rows.addAll(base.getRows());
		return new AbilityDetail(base.getSummary(), rows, base.isRuntimeActive());
	}

	/**
	 * Returns the name of the stat that scales this requirement's cooldown, as chosen by
	 * ShinobiBuildSystem.
	 */
	public static String cooldownScalingStatKey(JutsuRequirement requirement) {
		return ShinobiBuildSystem.cooldownScalingStat(requirement);
	}

	/**
	 * Scales the caller's base tick count as if that stat were 0. Every scalable cooldown row in
	 * this class goes through here, so displayed cooldowns are stat-zero values, and the base
	 * ticks come from the caller rather than the requirement.
	 */
	public static int statZeroCooldownTicks(JutsuRequirement requirement, int liveBaseTicks) {
		return ShinobiBuildSystem.scaleCooldownTicksForStat(
				cooldownScalingStatKey(requirement), 0.0D, liveBaseTicks);
	}

	private static String formatForgeTier(NatureJutsuUpgradeTier tier) {
		// The labels run from "0" to "V" and are indexed by the tier's level.
		String[] labels = {"0", "I", "II", "III", "IV", "V"};
		return forgeText("value.tier", labels[tier.getLevel()]);
	}

	/**
	 * Kinds other than the four handled fall through to the bare formatted decimal.
	 */
	private static String formatForgeEffect(NatureJutsuUpgradeEffects.EffectValue effect) {
		String value = NatureJutsuUpgradeDisplay.formatDecimal(effect.getValue());
		if (effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.BLOCKS) {
			return forgeText("value.blocks", value);
		}
		if (effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.SECONDS) {
			return forgeText("value.seconds", value);
		}
		if (effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.PERCENT) {
			return forgeText("value.percent", value);
		}
		if (effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.MULTIPLIER) {
			return forgeText("value.multiplier", value);
		}
		return value;
	}

	/**
	 * The same mapping as formatForgeEffect, but for a raw metric value and kind; the Kekkei
	 * projection uses it.
	 */
	private static String formatForgeMetric(double metric,
			NatureJutsuUpgradeEffects.ValueKind kind) {
		String value = NatureJutsuUpgradeDisplay.formatDecimal(metric);
		if (kind == NatureJutsuUpgradeEffects.ValueKind.BLOCKS) {
			return forgeText("value.blocks", value);
		}
		if (kind == NatureJutsuUpgradeEffects.ValueKind.SECONDS) {
			return forgeText("value.seconds", value);
		}
		if (kind == NatureJutsuUpgradeEffects.ValueKind.PERCENT) {
			return forgeText("value.percent", value);
		}
		if (kind == NatureJutsuUpgradeEffects.ValueKind.MULTIPLIER) {
			return forgeText("value.multiplier", value);
		}
		return value;
	}

	private static String formatKekkeiForgeTier(int tier) {
		// Indexed directly by the tier number, covering 0 to III.
		String[] labels = {"0", "I", "II", "III"};
		return forgeText("value.kekkei_tier", labels[tier]);
	}

	/**
	 * For example, 250 ticks becomes "12.5" inside the seconds pattern.
	 */
	private static String formatForgeSeconds(int ticks) {
		return forgeText("value.seconds", trim(ticks / 20.0));
	}

	private static String forgeDamageComponentText(
			NatureJutsuUpgradeDefinition definition,
			NatureJutsuUpgradeDefinition.DamageComponent component, boolean suffix) {
		// The key is the prefix followed by "<requirement id>.<component key>"; the suffix prefix
		// is used when suffix is true.
		String prefix = suffix
				? "screen.iceeramen.jutsu_forge.damage_suffix."
				: "screen.iceeramen.jutsu_forge.damage.";
		return translate(prefix + definition.getRequirementId() + "."
				+ component.getKey());
	}

	/**
	 * For example, "row.cooldown" resolves the key
	 * "progression.iceeramen.jutsu_forge.row.cooldown".
	 */
	private static String forgeText(String suffix, Object... arguments) {
		return translate("progression.iceeramen.jutsu_forge." + suffix, arguments);
	}

	/**
	 * Resolves the key and arguments to a plain String at call time, so projected rows store
	 * finished text rather than keys.
	 */
	private static String translate(String key, Object... arguments) {
		return new TranslationTextComponent(key, arguments).getString();
	}

	/**
	 * A read-only view in registration order; attempts to modify it throw
	 * UnsupportedOperationException.
	 */
	public static Map<String, AbilityDetail> all() {
		return Collections.unmodifiableMap(DETAILS);
	}

	/**
	 * Used by every explicit entry and marks the detail as having a runtime handler.
	 */
	private static void register(String requirementId, String summary, DetailRow... rows) {
		register(requirementId, summary, true, rows);
	}

	/**
	 * Checks run in this order: blank id, blank summary, duplicate id, then rows. Null rows are
	 * skipped, so callers may pass conditional rows, as the Susanoo stage builder does. A non-null
	 * row with a blank label or value throws, and so does an entry left with no rows. The trim
	 * calls make whitespace-only strings count as blank.
	 */
	private static void register(String requirementId, String summary, boolean runtimeActive,
			DetailRow... rows) {
		if (requirementId == null || requirementId.trim().isEmpty()) {
			throw new IllegalArgumentException("Ability detail requirement id is required.");
		}
		if (summary == null || summary.trim().isEmpty()) {
			throw new IllegalArgumentException("Ability detail summary is required for " + requirementId + ".");
		}
		if (DETAILS.containsKey(requirementId)) {
			throw new IllegalStateException("Duplicate ability detail id: " + requirementId + ".");
		}
		List<DetailRow> rowList = new ArrayList<>();
		if (rows != null) {
			for (DetailRow row : rows) {
				if (row == null) {
					continue;
				}
				if (row.getLabel().trim().isEmpty() || row.getValue().trim().isEmpty()) {
					throw new IllegalArgumentException("Ability detail rows require non-blank labels and values for " + requirementId + ".");
				}
				rowList.add(row);
			}
		}
		if (rowList.isEmpty()) {
			throw new IllegalArgumentException("Ability detail rows are required for " + requirementId + ".");
		}
		// The detail copies rowList again, so the list built here is not shared.
		DETAILS.put(requirementId, new AbilityDetail(summary, rowList, runtimeActive));
	}

	/**
	 * Registers inactive "unavailable" details for mode and dojutsu requirements that
	 * have no explicit detail. A requirement with a cast handler but no detail is rejected.
	 */
	private static void registerUnavailableModeAndDojutsuDetails() {
		// The Configured Cooldown row converts the registry ticks with no stat scaling. The
		// activation row still goes through activationCost, so a zero-cost requirement shows
		// "Free".
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
			if (isModeOrDojutsu(requirement) && !DETAILS.containsKey(requirement.getId())) {
				if (JutsuCastRegistry.get(requirement.getId()) != null) {
					throw new IllegalStateException("Live " + requirement.getSlotType()
							+ " requirement is missing an explicit ability detail: " + requirement.getId() + ".");
				}
				// Passes false, so validateModeAndDojutsuCoverage accepts these entries only while
				// their ids still have no cast handler.
				register(requirement.getId(), requirement.getDisplayName()
						+ " is retained in progression data but has no active runtime implementation.",
						false, row("Availability", "Unavailable: no server-authoritative cast handler is registered", "warning"),
						row("Requirements", registeredRequirements(requirement), "control"),
						row("Configured Activation", activationCost(requirement), "cost"),
						row("Configured Cooldown", seconds(requirement.getCooldownTicks())
								+ " inert registry value; no runtime handler applies it", "time"),
						row("Requirement ID", requirement.getId(), "neutral"));
			}
		}
	}

	/**
	 * For every mode or dojutsu requirement, a detail must exist and its runtime flag must equal
	 * whether the cast registry has a handler. Requirements with any other slot type are not
	 * checked.
	 */
	private static void validateModeAndDojutsuCoverage() {
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
			if (!isModeOrDojutsu(requirement)) {
				continue;
			}
			AbilityDetail detail = DETAILS.get(requirement.getId());
			if (detail == null) {
				throw new IllegalStateException("Registered " + requirement.getSlotType()
						+ " requirement has no ability detail: " + requirement.getId() + ".");
			}
			boolean hasRuntimeHandler = JutsuCastRegistry.get(requirement.getId()) != null;
			if (hasRuntimeHandler != detail.isRuntimeActive()) {
				throw new IllegalStateException("Ability detail runtime state disagrees with"
						+ " the cast registry for " + requirement.getId() + ".");
			}
		}
	}

	/**
	 * Slot types must match "mode" or "dojutsu" exactly; a null requirement counts as neither.
	 */
	private static boolean isModeOrDojutsu(JutsuRequirement requirement) {
		return requirement != null && ("mode".equals(requirement.getSlotType())
				|| "dojutsu".equals(requirement.getSlotType()));
	}

	/**
	 * Builds a new text-only row on each call.
	 */
	private static DetailRow outnumberedSummonRow() {
		return row("Outnumbered", "Per enemy beyond 2 within 64 blocks: +5 points body damage reduction"
				+ " (60% total cap), +5% attack damage (+80% cap)", "defense");
	}

	/**
	 * The colour comes from the label through defaultRowColor.
	 */
	private static DetailRow row(String label, String value) {
		return row(label, value, defaultRowColor(label));
	}

	private static DetailRow row(String label, String value, String colorKey) {
		return new DetailRow(label, value, colorKey);
	}

	/**
	 * For example, 600 and 1200 ticks print as "30 sec - 60 sec".
	 */
	private static String secondsRange(int minTicks, int maxTicks) {
		return seconds(minTicks) + " - " + seconds(maxTicks);
	}

	/**
	 * Converts at 20 ticks per second, so 30 ticks prints "1.5 sec" and 200 prints "10 sec".
	 */
	private static String seconds(int ticks) {
		return secondsValue(ticks / 20.0D);
	}

	/**
	 * Values within 0.001 of a whole number print as integers; others go through trim, so 0.25
	 * prints "0.25 sec".
	 */
	private static String secondsValue(double seconds) {
		if (Math.abs(seconds - Math.rint(seconds)) < 0.001D)
			return (int) Math.rint(seconds) + " sec";
		return trim(seconds) + " sec";
	}

	/**
	 * Scales the registered chakra cost through amount and appends " chakra".
	 */
	private static String requirementCost(String requirementId) {
		JutsuRequirement requirement = requireRequirement(requirementId, "jutsu ability cost row");
		return amount(requirement.getChakraCost()) + " chakra";
	}

	private static String activationCost(String requirementId) {
		return activationCost(requireRequirement(requirementId, "mode or dojutsu activation row"));
	}

	private static String activationCost(JutsuRequirement requirement) {
		// Callers reaching this overload from registerUnavailableModeAndDojutsuDetails pass
		// registry entries directly, so this null check is the only guard there.
		if (requirement == null)
			throw new IllegalArgumentException("Activation cost requires a registered requirement.");
		// Only a cost of exactly zero prints "Free".
		if (requirement.getChakraCost() == 0.0D)
			return "Free";
		// The string concatenation + -20 prints as "-20".
		return activationCostAmount(requirement.getId()) + " chakra across Chakra stat " + 60 + " -> " + -20;
	}

	/**
	 * The amount without the trailing "chakra across..." text, used where several stages are
	 * listed in one row.
	 */
	private static String activationCostAmount(String requirementId) {
		JutsuRequirement requirement = requireRequirement(requirementId, "mode or dojutsu activation amount");
		return moveChakraCostRange(requirement.getChakraCost());
	}

	// Cost at Chakra stat 60 (low end) and -20 (high end)
	private static String moveChakraCostRange(double baseCost) {
		// Both ends start from the same scaled base cost and differ only in the stat multiplier;
		// exactAmount keeps up to six decimals.
		double low = JutsuCombatService.getScaledBaseMoveCost(baseCost) * ShinobiBuildSystem.getChakraCostMultiplierForStat(60.0D);
		double high = JutsuCombatService.getScaledBaseMoveCost(baseCost) * ShinobiBuildSystem.getChakraCostMultiplierForStat(-20.0D);
		return exactAmount(low) + " - " + exactAmount(high);
	}

	/**
	 * Takes the base ticks from the registered requirement, then scales them at a stat value of 0.
	 */
	private static String requirementCooldown(String requirementId) {
		JutsuRequirement requirement = requireRequirement(requirementId, "jutsu ability cooldown row");
		return scalableCooldown(requirementId, requirement.getCooldownTicks());
	}

	/**
	 * Follows the same path as requirementCooldown: registry ticks scaled at a stat value of 0.
	 */
	private static String scaledRequirementCooldown(String requirementId) {
		JutsuRequirement requirement = requireRequirement(requirementId, "scaled jutsu ability cooldown row");
		return scalableCooldown(requirementId, requirement.getCooldownTicks());
	}

	/**
	 * Forwards a base tick count given by the caller.
	 */
	private static String scaledCooldownForTicks(String requirementId, int baseTicks) {
		return scalableCooldown(requirementId, baseTicks);
	}

	/**
	 * The requirement only names the scaling stat; the ticks come from the caller.
	 */
	private static String scalableCooldown(String requirementId, int liveBaseTicks) {
		JutsuRequirement requirement = requireRequirement(requirementId, "stat-zero jutsu cooldown");
		return seconds(statZeroCooldownTicks(requirement, liveBaseTicks));
	}

	/**
	 * Scales each bound separately and prints them lower bound first.
	 */
	private static String scalableCooldownRange(String requirementId, int minimumLiveBaseTicks, int maximumLiveBaseTicks) {
		JutsuRequirement requirement = requireRequirement(requirementId, "stat-zero jutsu cooldown range");
		return secondsRange(statZeroCooldownTicks(requirement, minimumLiveBaseTicks), statZeroCooldownTicks(requirement, maximumLiveBaseTicks));
	}

	/**
	 * A tick count shown as seconds, with no stat scaling and no registry lookup.
	 */
	private static String fixedCooldown(int ticks) {
		return seconds(ticks);
	}

	/**
	 * Like fixedCooldown but for a range; the Akimichi Multi Size cooldown uses it.
	 */
	private static String fixedCooldownRange(int minimumTicks, int maximumTicks) {
		return secondsRange(minimumTicks, maximumTicks);
	}

	private static String medicalHealingRange(float baseAmount, float maximumAmount) {
		// The shown maximum is the base times the Medical multiplier at stat 60, capped at the
		// authored ceiling. With a base of 50 and a multiplier of 1.5 it would read "50 -> 75";
		// any multiplier of 2 or more hits the 100 cap.
		float effectiveMaximum = (float) Math.min(maximumAmount, baseAmount * ShinobiBuildSystem.getMedicalHealingMultiplierForStat(60.0D));
		return damage(baseAmount) + " -> " + damage(effectiveMaximum) + " health from caster Medical 0 -> cap; " + damage(maximumAmount)
				+ " authored ceiling";
	}

	/**
	 * Looks up the requirement, throwing if it is missing, then formats its gates.
	 */
	private static String registeredRequirements(String requirementId) {
		return registeredRequirements(requireRequirement(requirementId, "ability requirement row"));
	}

	/**
	 * Unlock names are deduplicated. The level is listed only when it is above 0, then stat gates
	 * follow as "Name value". With no gates at all the result is "None".
	 */
	private static String registeredRequirements(JutsuRequirement requirement) {
		if (requirement == null)
			throw new IllegalArgumentException("Ability requirement row requires a registered requirement.");
		List<String> parts = new ArrayList<>();
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks())
			if (!parts.contains(unlock.getDisplayName()))
				parts.add(unlock.getDisplayName());
		if (requirement.getRequiredLevel() > 0)
			parts.add("Level " + requirement.getRequiredLevel());
		for (Map.Entry<String, Integer> entry : requirement.getStatRequirements().entrySet())
			parts.add(displayStatName(entry.getKey()) + " " + entry.getValue());
		return parts.isEmpty() ? "None" : join(parts, ", ");
	}

	/**
	 * Null or blank input gives "Stat". Otherwise the name is trimmed and lower-cased, then its
	 * first letter is capitalised, so " GENJUTSU " becomes "Genjutsu".
	 */
	private static String displayStatName(String stat) {
		if (stat == null || stat.trim().isEmpty())
			return "Stat";
		String normalized = stat.trim().toLowerCase(Locale.ROOT);
		return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
	}

	/**
	 * For example, ["A", "B"] with ", " gives "A, B", and an empty list gives an empty string.
	 */
	private static String join(List<String> values, String delimiter) {
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < values.size(); index++) {
			if (index > 0)
				builder.append(delimiter);
			builder.append(values.get(index));
		}
		return builder.toString();
	}

	/**
	 * Forwards to scalableCooldownRange.
	 */
	private static String scaledCooldownRangeForTicks(String requirementId, int minimumBaseTicks, int maximumBaseTicks) {
		return scalableCooldownRange(requirementId, minimumBaseTicks, maximumBaseTicks);
	}

	/**
	 * Throws IllegalStateException naming the calling row type and the id. Thrown during class
	 * initialisation, it stops the class from loading.
	 */
	private static JutsuRequirement requireRequirement(String requirementId, String source) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null)
			throw new IllegalStateException(source + " references unregistered jutsu requirement id: " + requirementId);
		return requirement;
	}

	/**
	 * Matching is exact and case-sensitive, and each label belongs to only one group. Labels that
	 * appear in no group, such as "Controls" or "Health", come out "neutral".
	 */
	private static String defaultRowColor(String label) {
		if (label == null)
			return "neutral";
		if ("Weakness".equals(label) || "Risk".equals(label) || "Miss".equals(label))
			return "warning";
		if ("Defense".equals(label) || "Damage Resistance".equals(label) || "Health Regen".equals(label) || "Dodge Chance".equals(label) || "Control".equals(label) || "Target Lock".equals(label)
				|| "Requires".equals(label))
			return "control";
		if ("Damage".equals(label) || "Attack Damage".equals(label) || "Aura Damage".equals(label) || "Thorns Damage".equals(label) || "DoT".equals(label) || "Hit Damage".equals(label) || "Aura".equals(label)
				|| "Combo".equals(label) || "Shots".equals(label) || "Burn".equals(label) || "Pulses".equals(label) || "Pierce".equals(label) || "Detonation".equals(label))
			return "damage";
		if ("Cost".equals(label) || "Start Cost".equals(label) || "Activation".equals(label) || "Upkeep".equals(label) || "Drain".equals(label) || "Refund".equals(label))
			return "cost";
		if ("Range".equals(label) || "Area".equals(label) || "Launch Range".equals(label) || "Aura Range".equals(label) || "Hitbox".equals(label) || "Field".equals(label))
			return "range";
		if ("Cooldown".equals(label) || "End Cooldown".equals(label) || "Charge".equals(label) || "Travel".equals(label) || "Hold".equals(label) || "Channel".equals(label) || "Gather".equals(label)
				|| "Active".equals(label) || "Duration".equals(label) || "Arm Window".equals(label) || "Mastery".equals(label) || "Cloud".equals(label) || "Grow".equals(label))
			return "time";
		return "neutral";
	}

	/**
	 * The singular is used only within 0.001 of 1; 1.75 prints "1.75 blocks".
	 */
	private static String blocks(double value) {
		return trim(value) + (Math.abs(value - 1.0D) < 0.001D ? " block" : " blocks");
	}

	/**
	 * Passes the figure through JutsuCombatService's base move cost scaling, then prints up to six
	 * decimals.
	 */
	private static String amount(double baseMoveCost) {
		return exactAmount(JutsuCombatService.getScaledBaseMoveCost(baseMoveCost));
	}

	/**
	 * No scaling; the value is rounded by trim to at most two decimals.
	 */
	private static String rawAmount(double value) {
		return trim(value);
	}

	/**
	 * Prints the value as given with up to six decimals and no scaling.
	 */
	private static String exactAmount(double value) {
		return exactScalar(value);
	}

	/**
	 * Names base rows that nature forge projections leave out for three ids; every other id keeps
	 * all its rows.
	 */
	private static boolean isTierDynamicBaseRow(String requirementId, String rowLabel) {
		if ("fire_great_fireball".equals(requirementId))
			return "Area".equals(rowLabel);
		if ("wind_release_breakthrough".equals(requirementId))
			return "Range".equals(rowLabel);
		if ("water_release_water_dragon".equals(requirementId))
			return "Shots".equals(rowLabel) || "Area".equals(rowLabel);
		return false;
	}

	private static String exactScalar(double value) {
		// Rounds half up to six places, then drops trailing zeros. 22.727272727272727 gives
		// "22.727273", and 100.0 gives "100", because toPlainString avoids the exponent form that
		// stripping zeros would otherwise produce.
		return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	private static void registerObitoDetails() {
		// Both Kamui durations read UchihaKakashiObitoCombo.scale with a 1.25 factor for the
		// owner-of-both case. The cooldown scales a 600-tick base.
		register("uchiha_obito_kamui_intangibility", "Phase through attacks and walls with Kamui while your Mangekyo Sharingan is active.",
				row("Acquisition", "4 JP after Obito Mangekyo Sharingan", "control"), row("Requires", "Active Obito Mangekyo Sharingan (or EMS on the Obito branch)", "control"), row("Cost", requirementCost("uchiha_obito_kamui_intangibility"), "cost"),
				row("Cooldown", scalableCooldown("uchiha_obito_kamui_intangibility", 600) + "; starts on cast", "time"),
				row("Duration", seconds(100) + "; " + seconds(UchihaKakashiObitoCombo.scale(100, 1.25)) + " if you own both Kakashi and Obito", "time"),
				row("Immune To", "All damage: every jutsu (direct and area, including Amaterasu and lava fields), explosions without knockback, melee, projectiles, fire, lava, falls, status damage and genjutsu; area jutsu cannot slow or debuff you", "defense"),
				row("Still Hits", "Only the void and /kill", "warning"),
				row("Through Blocks", "Walk through walls and terrain; hold crouch to sink, hold jump to rise. If you are inside blocks when it ends, you return to where you cast it", "control"),
				row("While Phased", "You can only move; attacks and jutsu are unavailable", "warning"));
		// The cooldown scales a 2400-tick base, while the interrupted cooldown is a fixed 600
		// ticks ("30 sec"). The stay uses 400 ticks, or the combo-scaled value.
		register("uchiha_obito_kamui_teleportation",
				"Open a vortex at your eye and pull yourself into the shared Kamui space. Crouch during the wind-up to take nearby players with you.",
				row("Acquisition", "6 JP after Kamui Intangibility", "control"), row("Requires", "Active Obito Mangekyo Sharingan (or EMS on the Obito branch); Overworld only", "control"),
				row("Cost", requirementCost("uchiha_obito_kamui_teleportation"), "cost"),
				row("Cooldown", scalableCooldown("uchiha_obito_kamui_teleportation", 2400) + "; " + seconds(600) + " if interrupted", "time"),
				row("Wind-up", seconds(100) + "; hittable for the first " + seconds(40) + ", then phased like Kamui Intangibility; "
						+ seconds(75) + " if you own both Kakashi and Obito", "time"),
				row("Group Pull", "Crouch during the wind-up to take players within 15 blocks (allies and enemies; never NPCs)", "control"),
				row("Stay", seconds(400) + " (" + seconds(UchihaKakashiObitoCombo.scale(400, 1.25))
						+ " if you own both Kakashi and Obito), then everyone returns to the exact spot they left", "time"),
				row("Leave Early", "Inside Kamui, crouch and cast again: a 2s vortex pulls you back in (phased for the last 1s), then you return home; no chakra or cooldown; pulled players stay until the timer ends", "control"),
				row("Inside Kamui", "You: +20% M1, jutsu damage and speed. Allies: +5%. Enemies: -15%. Stacks with modes", "damage"),
				row("Absorbs Fields", "Wind up inside an enemy Ink Flush, Deep Forest Emergence, Demonic Ice Mirrors or Wood Locking Wall for 2 sec to swallow the whole field", "defense"),
				row("Interrupted By", "Silence, full stun, death, or losing your Mangekyo", "warning"));
	}

	private static void registerKakashiDetails() {
		// The cooldown scales a 600-tick base, and the memory window prints 1200 ticks as "60
		// sec".
		register("uchiha_kakashi_copy", "Read the last jutsu the target in your crosshair used and cast it yourself.",
				row("Acquisition", "4 JP after Kakashi Sharingan", "control"), row("Requires", "Any active Sharingan or Mangekyo Sharingan", "control"),
				row("Cost", "None for Copy itself; the copied jutsu spends its own chakra", "cost"), row("Cooldown", scalableCooldown("uchiha_kakashi_copy", 600) + "; only after a successful copy", "time"),
				row("Range", blocks(24.0D) + " aimed", "range"), row("Memory", "The target's jutsu from the last " + seconds(1200), "time"),
				row("Held Jutsu", "Held for their full cast window automatically, then released", "control"),
				row("Cannot Copy", "Modes, dojutsu, summons (including the Outer Path summon of all six Paths of Pain), tailed beast techniques and Susanoo weapons", "warning"));
		// The Warp row uses percentBonus(0.3F); the float widens to about 0.30000001, which trim
		// prints as "+30%". Damage ticks every 5 ticks ("0.25 sec").
		register("uchiha_kakashi_kamui",
				"Open a Kamui vortex where you aim, up to 40 blocks away. It locks onto bodies near your crosshair and rides them; hold it on someone for 3 seconds to pull them into the Kamui space.",
				row("Acquisition", "8 JP after Kakashi Mangekyo Sharingan", "control"), row("Requires", "Active Kakashi Mangekyo Sharingan (or EMS on the Kakashi branch)", "control"),
				row("Cost", requirementCost("uchiha_kakashi_kamui"), "cost"),
				row("Cooldown", scalableCooldown("uchiha_kakashi_kamui", 1800) + "; starts on cast", "time"),
				row("Duration", seconds(100) + " (" + seconds(UchihaKakashiObitoCombo.scale(100, 1.25)) + " if you own both Kakashi and Obito); follows your aim; cast again to close it early", "time"),
				row("Range", "Up to " + blocks(40.0D) + "; " + blocks(2.6D) + " radius", "range"),
				row("Damage", damage(20.0F) + " every " + seconds(5) + " inside; " + damage(240.0F) + " by 3 sec (Rasenshuriken)", "damage"),
				row("Warp", "After " + seconds(60) + " inside in total: " + percentBonus(0.3F)
						+ " bonus damage, and players are pulled into the Kamui space", "control"),
				row("Jutsu", "Enemy jutsu entering the vortex, Tailed Beast Bombs included, are drawn into the Kamui space and fired out there (or swallowed when no one is inside)", "defense"),
				row("Absorbs Fields", "Hold the vortex on an enemy Ink Flush, Deep Forest Emergence, Demonic Ice Mirrors or Wood Locking Wall for 2 sec to swallow the whole field", "defense"),
				row("While Focusing", "Your other jutsu are unavailable", "warning"),
				row("Interrupted By", "Silence, death, or losing your Mangekyo", "warning"));
	}

	private static void registerAcademyDetails() {
		// The 120-tick clone lifetime prints as "6 sec" and the 80-tick decoy as "4 sec".
		register("academy_clone_technique", "Make three illusory copies of yourself that keep beside you, copy your moves and draw enemies away. They have no body: the first hit disperses one in smoke.",
				row("Acquisition", "1 JP in the Natures tree (Academy Arts); taught free in the Academy's Clone Test", "control"), row("Cost", requirementCost("academy_clone_technique"), "cost"),
				row("Cooldown", scalableCooldown("academy_clone_technique", 400), "time"), row("Clones", "3 illusions for " + seconds(120), "control"),
				row("Decoy", "Enemies within " + blocks(24.0D) + " go for a clone instead of you for " + seconds(80), "control"),
				row("Dispel", "Any hit disperses a clone; your own attacks pass through them", "defense"), row("Damage", "None: the clones are illusions", "warning"));
	}

	private static void registerTayuyaDetails() {
		final String chains = "tayuya_clan_phantom_sound_chains";
		// The JP cost is read from TayuyaClanProgression, so it follows that class. The 24-tick
		// riff prints as "1.2 sec" and the 50-tick illusion as "2.5 sec".
		register(chains, "Raise the Demonic Flute and play a short riff: the enemies nearest you hear it and are bound by the illusion, rooted and silenced in a barren field while the sound chains them.",
				row("Acquisition", TayuyaClanProgression.jpCost(chains) + " JP in the Tayuya clan tree", "control"), row("Cost", requirementCost(chains), "cost"),
				row("Cooldown", scalableCooldown(chains, 480), "time"),
				row("Range", blocks(12.0D) + " around you; up to " + 3 + " enemies, nearest first; walls block it", "range"),
				row("Riff", seconds(24)
						+ " before it takes hold; a hit on you, a stun or silence, or a wind jutsu cast at you stops it", "warning"),
				row("Illusion", seconds(50) + " root and silence, x0.6-1.4 by the Genjutsu contest; Release takes " + 2 + "-" + 4 + " presses", "control"));
		final String summon = "tayuya_clan_summon_doki";
		// The beaten-Doki cooldown is a fixed 1200 ticks ("60 sec"), while the normal cooldown
		// scales a 200-tick base.
		register(summon, "Summon the three Doki, giant demons that fight on their own to your melody. Cast again to send them back.",
				row("Acquisition", TayuyaClanProgression.jpCost(summon) + " JP in the Tayuya clan tree, after Phantom Sound Chains", "control"),
				row("Cost", requirementCost(summon) + ", then " + 3.0D + " chakra a second", "cost"),
				row("Cooldown", scalableCooldown(summon, 200) + "; " + seconds(1200) + " if all three are beaten", "time"),
				row("Doki", "Three, 150 HP each (+20% / +30% in a full Cursed Seal Stage 1 / Stage 2 set); the lead hits about as hard as a legendary sword, the other two at half pace", "damage"));
		// Each melody entry takes its id from the enum constant's melodyId, so the three calls
		// register three distinct ids.
		registerTayuyaMelody(TayuyaClanMath.DokiKind.CLUB, "Rampage: Club Doki takes the lead and brings its club down in a Club Slam.",
				"Club Slam: " + damage(50.0F) + ", then a " + seconds(20) + " stagger");
		registerTayuyaMelody(TayuyaClanMath.DokiKind.CLAW, "Hunt: Claw Doki takes the lead and lunges, raking twice.",
				"Claw Lunge: 2 x " + damage(19.0F));
		registerTayuyaMelody(TayuyaClanMath.DokiKind.NEEDLE, "Guard: Needle Doki takes the lead, grabs the enemy and holds them.",
				"Needle Grab: " + damage(20.0F) + ", then a " + seconds(30) + " hold");
		final String revolt = "tayuya_clan_revolt_of_the_demon_world";
		// The bite cap for one target comes from TayuyaClanMath.revoltMaxDamage(6), and the
		// 30-tick tell prints as "1.5 sec".
		register(revolt, "Play the Ninth Movement through the Cursed Seal: the stitches on your Doki's mouths tear open and starving spirit worms pour out, weave to your target and bite away its chakra and strength.",
				row("Acquisition", TayuyaClanProgression.REVOLT_ACQUISITION_TEXT, "control"),
				row("Needs", "The full Cursed Seal Stage 2 set worn (hat, chest and pants) and your Doki summoned", "warning"), row("Cost", requirementCost(revolt), "cost"),
				row("Cooldown", scalableCooldown(revolt, 1800), "time"),
				row("Worms", "2 per free Doki (3-6) after a "
						+ seconds(30) + " tell; they can't be hit and last up to " + seconds(200), "control"),
				row("Bite", damage(7.0F) + " each, " + 4 + " bites per worm (up to " + damage(TayuyaClanMath.revoltMaxDamage(6))
						+ " on one target); players also lose 4% max chakra", "damage"),
				row("Slow", "Each bite slows the target for 1 sec", "control"));
	}

    /**
     * Cooldown base ticks come from TayuyaClanMath per Doki kind.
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

    private static void registerKurenaiDetails() {
        // The 20-tick tell prints as "1 sec" and the 50-tick illusion as "2.5 sec"; both ranges
        // are written as literals.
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
        // The 64-tick bind prints as "3.2 sec" and the strike delay of 40 ticks as "2 sec".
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

    private static void registerTentenDetails() {
        String scroll = "tenten_weapon_scroll";
        String dragons = "tenten_twin_rising_dragons";
        // The 44 total is a separate literal equal to 3 x 8 + 4 x 5. The volley interval prints as
        // "0.15 sec" after a "0.4 sec" unroll.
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
        // The 62 total is a literal equal to 4 x 8 + 6 x 5. The leap time comes from
        // TentenTwinRisingDragonsMath.landTick().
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

    private static void registerHyugaGentleFistDetails() {
        String heaven = "hyuga_revolving_heaven";
        String palms = "hyuga_sixty_four_palms";
        // The 24-tick spin prints as "1.2 sec", and blocks(3.0) prints "3 blocks".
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
        // The 60 total is a literal equal to 5 x 4 + 40. The hold length reads
        // HyugaNejiMoves.STRIKE_TICKS, and the seal lasts 120 ticks ("6 sec").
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

    private static void registerInuzukaDetails() {
        String summon = "inuzuka_clan_summon_akamaru";
        String pill = "inuzuka_clan_akamaru_soldier_pill";
        String clone = "inuzuka_clan_beast_human_clone";
        String fang = "inuzuka_clan_fang_over_fang";
        String legs = "inuzuka_clan_four_legs";
        // The bark limit prints 40 ticks as "2 sec", the beaten lockout prints 1200 ticks as "60
        // sec", and percentBonus(0.1) prints "+10%".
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
        // The enraged time prints 400 ticks as "20 sec", and the bite interval 20 ticks as "1
        // sec".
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
        // The clone lasts 600 ticks ("30 sec") and strikes every 18 ticks ("0.9 sec").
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
        // The hover prints 16 ticks as "0.8 sec" and the dive 20 ticks as "1 sec". The hit cap 2
        // is joined as a plain int.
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
        // percentBonus(0.20000004768371582) comes to 20.0000048, which trim prints as "+20%". The
        // 300-tick duration prints as "15 sec".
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

    private static void registerLeeDetails() {
        // JP costs come from LeeClanMath.JP_COSTS. This clan uses indices 0 to 2 for these moves,
        // 3 for the gates, 4 and 5 for the gate upgrades and 6 for Reverse Lotus.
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
        // The vanilla punch interval comes from LeeClanMath.punchIntervalTicks(1.2) and is
        // compared with the literal 10. The 900-tick buff prints as "45 sec".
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
        // trim(5.000000074505806) prints "5", giving "5%". The stun length comes from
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
        registerEightGatesDetails();
        // trim(15.000000596046448) prints "15". The exhaustion of 60 ticks prints as "3 sec".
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
     * Builds one gate's line from the LeeClanMath.Gate fields. The heal clause appears only when
     * openHeal is above 0, and the resistance clause only when resistance is above 0. Fractions
     * are multiplied by 100, so a drain of 0.02 prints "2% max health/sec".
     */
    private static String gateStage(LeeClanMath.Gate gate) {
        String text = gate.displayName + ": " + amount(gate.chakra) + " chakra, "
                + seconds(gate.durationTicks) + ", " + percentBonus(gate.speedBonus) + " speed, "
                + percentBonus(gate.meleeBonus) + " bare-fist damage, x" + trim(gate.punchSpeed)
                + " punches (vanilla every " + LeeClanMath.punchIntervalTicks(gate.punchSpeed)
                + " ticks), drains " + trim(gate.drainPerSecond * 100.0) + "% max health/sec";
        if (gate.openHeal > 0.0f) {
            text += ", restores " + trim(gate.openHeal * 100.0) + "% max health as it opens";
        }
        if (gate.resistance > 0.0) {
            text += ", " + trim(gate.resistance * 100.0) + "% damage resistance, red skin";
        }
        return text;
    }

	private static void registerEightGatesDetails() {
		// Gates 1 to 3 are fetched once and used for both the stage rows and the three cooldown
		// figures.
		final LeeClanMath.Gate opening = LeeClanMath.gate(1);
		final LeeClanMath.Gate healing = LeeClanMath.gate(2);
		final LeeClanMath.Gate life = LeeClanMath.gate(3);
		register("lee_clan_eight_gates",
				"Open the Eight Inner Gates one by one: each press opens the next gate, up to the highest gate you have unlocked. Faster, harder bare-fist taijutsu, at a cost to your body.",
				row("Acquisition", LeeClanMath.JP_COSTS[3] + " JP after Front Lotus; buying it unlocks the Gate of Opening",
						"control"),
				row("Activation",
						"Mode slot. Press: open the Gate of Opening; press again: step up to the next gate (up to your cap); press at your cap: close the gates",
						"cost"),
				row("Cap", "Gate of Opening; the Gate of Healing and Gate of Life nodes raise it to 2 and 3", "control"),
				row("Stage 1", gateStage(opening), "damage"), row("Stage 2", gateStage(healing), "damage"),
				row("Stage 3", gateStage(life) + "; the only state the Reverse Lotus can be thrown from", "damage"),
				row("Duration", "Each step restarts the timer at that gate's limit; the gates close at the end", "time"),
				row("Cooldown",
						scalableCooldown("lee_clan_eight_gates", opening.cooldownTicks) + " / "
								+ scalableCooldown("lee_clan_eight_gates", healing.cooldownTicks) + " / "
								+ scalableCooldown("lee_clan_eight_gates", life.cooldownTicks)
								+ " after closing at gate 1 / 2 / 3",
						"time"),
				row("Icon", "The slot shows the open gate; the Eight Gates crest while closed", "neutral"),
				row("Strain", "The health drain never takes you below " + trim(25.0)
						+ "%", "warning"),
				row("Stacking", "Stacks with Weights Off; any other mode closes the gates", "control"));
		// Index 0 is a blank slot, so summaries[level - 1] picks the right text for levels 2 and
		// 3.
		final String[] summaries = { "",
				"Raises the Eight Gates cap to the second gate: one more press while the Gate of Opening is open forcibly re-energises the body.",
				"Raises the Eight Gates cap to the third gate: your skin flushes red and a green aura bursts out; the Reverse Lotus needs it open." };
		// Registers the two gate upgrades under each gate's statusId. JP_COSTS[2 + level] reads
		// indices 4 and 5, and the "previous" name is "Eight Gates" for level 2.
		for (int level = 2; level <= 3; level++) {
			final LeeClanMath.Gate gate = LeeClanMath.gate(level);
			final String previous = level == 2 ? "Eight Gates" : LeeClanMath.gate(level - 1).displayName;
			register(gate.statusId, summaries[level - 1],
					row("Acquisition", LeeClanMath.JP_COSTS[2 + level] + " JP after " + previous, "control"),
					row("Upgrade", "Raises the Eight Gates cap to gate " + level + "; not assigned to the battle bar",
							"control"),
					row("Stage " + level, gateStage(gate), "damage"),
					row("Step Up", "Press Eight Gates while gate " + (level - 1) + " is open", "time"));
		}
	}

	private static void registerSaiDetails() {
		// 1_200 is Java's underscore form of 1200; the cooldown scales that base.
		register("sai_super_beast_scroll_lion",
				"Unroll an ink scroll and release four black-and-white ink lions that pursue nearby enemies.",
				row("Acquisition", "2 JP in the Sai clan tree", "control"),
				row("Cost", requirementCost("sai_super_beast_scroll_lion"), "cost"),
				row("Cooldown", scalableCooldown("sai_super_beast_scroll_lion", 1_200), "time"),
				row("Summons", "4 ink lions", "control"),
				row("Damage", damage(30.0F)
						+ " base damage per lion; " + damage(120.0F)
						+ " base if all four hit", "damage"),
				row("Cast", "Scroll unrolls in 0.5 sec; lions begin emerging within 0.5 sec", "time"),
				row("Targeting", "Chooses nearest enemies, spreading out before sharing targets; slowly gains on fast targets",
						"control"),
				row("Impact", "Single hit per lion, then an ink splatter", "control"));
		// The 160-tick pour prints as "8 sec", and coverage starts after "1 sec".
		register("sai_ink_flush",
				"Pour protective ink automatically while continuing to move and cast other jutsu.",
				row("Acquisition", "2 JP after Super Beast Scroll: Lion", "control"),
				row("Cost", requirementCost("sai_ink_flush"), "cost"),
				row("Cooldown", scalableCooldown("sai_ink_flush", 1_800) + "; starts on cast", "time"),
				row("Pour", seconds(160) + "; no hold required", "time"),
				row("Coverage", blocks(15.0) + " radius after "
						+ seconds(20), "range"),
				row("Protection", "Ink protects the caster and allies from impact splashes and lingering areas",
						"defense"),
				row("Control", "Clears their area-derived control while preserving direct-hit effects", "control"),
				row("Exceptions", "Tsukuyomi and Amaterasu remain effective", "control"));
	}

	private static void registerAkimichiDetails() {
		// Entirely fixed text, with no registry lookups.
		register("akimichi_expansive_hunger",
				"Akimichi passive that improves all chakra-pill recovery.",
				row("Acquisition", "2 JP in the Akimichi clan tree", "control"),
				row("Chakra Pills", "+25% chakra restored", "defense"),
				row("Activation", "Always active while unlocked", "time"));
		// The cooldown range reads AkimichiJutsuSystem's ticks for stages 1 and 5 and prints them
		// unscaled through fixedCooldownRange.
		register("akimichi_multi_size_technique",
				"Chargeable Akimichi transformation with size-scaled power and defense.",
				row("Acquisition", "2 JP after Expansive Hunger", "control"),
				row("Activation", "Hold 1-5 sec, then release; stage 5 activates automatically", "time"),
				row("Charge", "1 stage per second, up to 5", "time"),
				row("Stage Cost", "10% maximum chakra per completed stage", "cost"),
				row("Body Scale", "x1 -> x5", "control"),
				row("Damage Resistance",
						"5% -> 25%; 20% boss cap; stacks multiplicatively",
						"defense"),
				row("Attack Damage", "PvP x1 -> x5; NPC M1s keep normal damage and gain at most +5", "damage"),
				row("Attack Speed", "-10% -> -50%", "warning"),
				row("Movement", "x2 chakra-climb speed; Stage 5 is hard-capped at x0.8 normal speed "
						+ "(x1.6 only during Human Boulder)", "warning"),
				row("Mobility", "Stage-scaled step height, jump boost, and melee reach", "control"),
				row("Stage 5", "25% chance to reflect projectile jutsu", "defense"),
				row("Upkeep", "2 chakra/sec per stage (2 -> 10)", "cost"),
				row("Duration", "Active until toggled off", "time"),
				row("Cooldown", fixedCooldownRange(AkimichiJutsuSystem.getModeCooldownTicks(1),
						AkimichiJutsuSystem.getModeCooldownTicks(5)) + " after ending, based on charge stage", "time"));
		// rawAmount shows the 100 cost unscaled; the cooldown is a fixed 460 ticks ("23 sec").
		register("akimichi_human_boulder",
				"Sprinting collision technique that turns the user into a fast spinning boulder.",
				row("Acquisition", "4 JP after Multi Size Technique", "control"),
				row("Requirement", "Must be sprinting when activated", "control"),
				row("Cost", rawAmount(100.0) + " chakra", "cost"),
				row("Duration", "Up to " + seconds(160), "time"),
				row("Speed", "x2 movement speed; the sole Stage 5 exception, capped at x1.6 normal speed",
						"control"),
				row("Direct Damage", damage(35.0F), "damage"),
				row("Splash Damage", damage(28.0F)
						+ " within " + blocks(5.0), "damage"),
				row("Multi Size", "Damage is x1 at stage 1 and x2 at stages 2-5; radius and debris scale x1 -> x5",
						"damage"),
				row("Impact", "2-block knockback, 1-sec root, 2-sec screen shake", "control"),
				row("Cooldown", fixedCooldown(460), "time"));
	}

	private static void registerNamikazeDetails() {
		// The seal lifetime prints 1200 ticks as "60 sec", and the lockout prints 100 ticks as "5
		// sec".
		register("namikaze_teleportation_seal",
				"Place temporary Hiraishin targets, then teleport once to an aimed owned seal.",
				row("Acquisition", "Free starter node in the Namikaze tree; the first Namikaze clan chapter unlocks it", "control"),
				row("Cost", "No chakra", "cost"),
				row("Place", "Crouch + activate on solid ground or an aimed player within 6 blocks", "control"),
				row("Teleport", "Activate without crouching: aimed owned seal, otherwise newest valid seal; unlimited distance in the same dimension", "control"),
				row("Markers", "Up to 3 active ground and player seals combined", "control"),
				row("Lifetime", seconds(1200), "time"),
				row("Use", "Each seal is consumed only after one safe successful teleport", "control"),
				row("Lockout", fixedCooldown(100)
						+ " between successful teleports; placement remains available", "time"),
				row("Safety", "An invalid or obstructed destination preserves the seal", "defense"));
		// The lifetime prints 100 ticks as "5 sec", and the cooldown is a fixed 1200 ticks ("60
		// sec").
		register("namikaze_flying_thunder_god_kunai",
				"Throw a homing three-pronged kunai and teleport to the first valid enemy it hits.",
				row("Acquisition", "Unlock for 4 JP after Teleportation Seal", "control"),
				row("Cost", amount(100.0) + " chakra", "cost"),
				row("Targeting", "Prioritizes your crosshair, then a visible enemy near your aim within "
						+ blocks(64.0), "control"),
				row("Tracking", "Leads the locked target's movement with sharper turns and extra speed against fast enemies", "control"),
				row("Lifetime", seconds(100), "time"),
				row("Damage", damage(30.0F)
						+ " base damage on the first valid hostile hit", "damage"),
				row("Stun", seconds(10) + " full stun", "control"),
				row("Teleport", "Moves the caster to a collision-safe position beside or behind the hit target", "control"),
				row("Cooldown", fixedCooldown(1200)
						+ " begins when the projectile spawns", "time"));
	}

	/**
	 * The float widens to double before trim, which hides widening error such as 0.3F becoming
	 * 0.30000001.
	 */
	private static String damage(float value) {
		return trim(value);
	}

	private static String percentReduction(double scale) {
		return "-" + trim((1.0 - scale) * 100.0) + "%";
	}

	/**
	 * Multiplies by 100 and adds a "+", so 0.27 prints "+27%".
	 */
	private static String percentBonus(double fraction) {
		return "+" + trim(fraction * 100.0) + "%";
	}

	/**
	 * Like percentBonus but without the sign, so 0.5 prints "50%".
	 */
	private static String percentValue(double fraction) {
		return trim(fraction * 100.0) + "%";
	}

	/**
	 * Both ends carry a "+", for example "+5% -> +10%".
	 */
	private static String percentRange(double minimumFraction, double maximumFraction) {
		return percentBonus(minimumFraction) + " -> " + percentBonus(maximumFraction);
	}

	/**
	 * A multiplier becomes the bonus above 1, so 1.3 prints "+30%".
	 */
	private static String percentAboveOne(double multiplier) {
		return percentBonus(multiplier - 1.0);
	}

	/**
	 * Prints the share removed by a scale: (1 - 0.65) x 100 prints "35%".
	 */
	private static String percentFromScale(double scale) {
		return trim((1.0 - scale) * 100.0) + "%";
	}

	/**
	 * The exclusion text is fixed and shared by the Tenseigan, Rinnegan and Sage entries.
	 */
	private static String resistanceWithStandardExclusions(double fraction) {
		return trim(fraction * 100.0)
				+ "% incoming damage resistance; excludes void, starvation, drowning, and creative-bypass damage";
	}

	/**
	 * Prints without a sign, so callers add "+": 1.25 gives "25%".
	 */
	private static String percentIncrease(double scale) {
		return trim((scale - 1.0) * 100.0) + "%";
	}

	// Formats with at most two decimals and drops trailing zeros.
	private static String trim(double value) {
		// Values within 0.001 of a whole number print as that integer, so 24.9999999 prints "25".
		if (Math.abs(value - Math.rint(value)) < 0.001)
			return String.valueOf((int) Math.rint(value));
		// Values within 0.001 of a tenth keep one decimal, so 2.5 prints "2.5"; all others keep
		// two, so 2.4892 prints "2.49". Locale.ROOT keeps the decimal point as '.'.
		String formatted = Math.abs(value * 10.0 - Math.rint(value * 10.0)) < 0.001
				? String.format(Locale.ROOT, "%.1f", value)
				: String.format(Locale.ROOT, "%.2f", value);
		// Strips trailing zeros only when a decimal point exists, so integer-looking text is never
		// shortened.
		while (formatted.endsWith("0") && formatted.indexOf('.') >= 0)
			formatted = formatted.substring(0, formatted.length() - 1);
		if (formatted.endsWith("."))
			formatted = formatted.substring(0, formatted.length() - 1);
		return formatted;
	}

	private static String tailedBeastTierSummary(int representativeTail) {
		final TailedBeastStageOneBalance balance =
				TailedBeastStageOneBalance.forTailNumber(representativeTail);
		return "+" + trim(balance.getHealthBonusFraction() * 100.0) + "% Fortitude-derived max health | x"
				+ tailedBeastMultiplier(balance.getMeleeDamageMultiplier()) + " melee / x"
				+ tailedBeastMultiplier(balance.getJutsuDamageMultiplier()) + " jutsu after stats | +"
				+ trim(balance.getMovementSpeedBonus() * 100.0) + "% speed (x"
				+ tailedBeastMultiplier(balance.getMovementSpeedMultiplier()) + " total)";
	}

	private static String tailedBeastMultiplier(double multiplier) {
		final boolean hundredthPrecision = Math.abs(multiplier * 100.0 - Math.rint(multiplier * 100.0)) < 0.001;
		return String.format(Locale.ROOT, hundredthPrecision ? "%.2f" : "%.3f", multiplier);
	}

	/**
	 * Holds the result of a nature forge projection: the tiers, three cooldown figures, ordered
	 * effect and damage lists, and the projected detail. All are fixed at construction.
	 */
	public static final class NatureUpgradeProjection {
		private final String requirementId;
		private final NatureJutsuUpgradeTier tier;
		private final NatureJutsuUpgradeTier previewTier;
		private final int authoredCooldownTicks;
		private final int otherwiseScaledCooldownTicks;
		private final int effectiveCooldownTicks;
		private final List<ProjectedEffect> effects;
		private final List<ProjectedDamageComponent> damageComponents;
		private final AbilityDetail detail;

		private NatureUpgradeProjection(String requirementId, NatureJutsuUpgradeTier tier,
				NatureJutsuUpgradeTier previewTier, int authoredCooldownTicks, int otherwiseScaledCooldownTicks,
				int effectiveCooldownTicks, List<ProjectedEffect> effects,
				List<ProjectedDamageComponent> damageComponents, AbilityDetail detail) {
			this.requirementId = requirementId;
			this.tier = tier;
			this.previewTier = previewTier;
			this.authoredCooldownTicks = authoredCooldownTicks;
			this.otherwiseScaledCooldownTicks = otherwiseScaledCooldownTicks;
			this.effectiveCooldownTicks = effectiveCooldownTicks;
			// The lists are copied and then made read-only, so the working lists in
			// projectNatureUpgrade cannot change the result.
			this.effects = Collections.unmodifiableList(new ArrayList<>(effects));
			this.damageComponents = Collections.unmodifiableList(new ArrayList<>(damageComponents));
			this.detail = detail;
		}

		public String getRequirementId() {
			return requirementId;
		}

		public NatureJutsuUpgradeTier getTier() {
			return tier;
		}

		public NatureJutsuUpgradeTier getPreviewTier() {
			return previewTier;
		}

		/**
		 * Reads the current tier, not the preview tier.
		 */
		public double getDamageMultiplier() {
			return tier.getDamageMultiplier();
		}

		public int getCooldownReductionPercent() {
			return tier.getCooldownReductionPercent();
		}

		public int getAuthoredCooldownTicks() {
			return authoredCooldownTicks;
		}

		public int getOtherwiseScaledCooldownTicks() {
			return otherwiseScaledCooldownTicks;
		}

		public int getEffectiveCooldownTicks() {
			return effectiveCooldownTicks;
		}

		public List<ProjectedDamageComponent> getDamageComponents() {
			return damageComponents;
		}

		public List<ProjectedEffect> getEffects() {
			return effects;
		}

		public AbilityDetail getDetail() {
			return detail;
		}
	}

	/**
	 * One projected damage component. It records the base row label it replaced, its authored
	 * damage, and its damage at the current and preview tiers.
	 */
	public static final class ProjectedDamageComponent {
		private final String key;
		private final String displayName;
		private final String replacedBaseDetailRowLabel;
		private final double authoredDamage;
		private final double scaledDamage;
		private final double nextScaledDamage;
		private final String displaySuffix;

		private ProjectedDamageComponent(String key, String displayName, String replacedBaseDetailRowLabel,
				double authoredDamage, double scaledDamage, double nextScaledDamage, String displaySuffix) {
			this.key = key;
			this.displayName = displayName;
			this.replacedBaseDetailRowLabel = replacedBaseDetailRowLabel;
			this.authoredDamage = authoredDamage;
			this.scaledDamage = scaledDamage;
			this.nextScaledDamage = nextScaledDamage;
			this.displaySuffix = displaySuffix;
		}

		public String getKey() {
			return key;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getReplacedBaseDetailRowLabel() {
			return replacedBaseDetailRowLabel;
		}

		public double getAuthoredDamage() {
			return authoredDamage;
		}

		public double getScaledDamage() {
			return scaledDamage;
		}

		public double getNextScaledDamage() {
			return nextScaledDamage;
		}

		public String getDisplaySuffix() {
			return displaySuffix;
		}
	}
}
