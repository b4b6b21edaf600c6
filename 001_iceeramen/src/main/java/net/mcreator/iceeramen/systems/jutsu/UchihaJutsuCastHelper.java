/*
 * Runs the server-side logic for Uchiha eye modes and the genjutsu moves tied to them. Each public
 * cast takes a JutsuCastContext, checks its requirement id, spends chakra, runs a private perform
 * step and then sets the cooldown, so a failed spend never leaves a cooldown. Eye state lives in
 * DojutsuStateSystem, keyed by requirement id; turning on the base Sharingan or a Mangekyo turns
 * the others off, and the bonus getters read that state plus ModeMasterySystem levels. Genjutsu
 * range, lock assist, stun and invisibility lengths scale with the caster's attack stat from
 * GenjutsuContestSystem through shared clamp-and-interpolate helpers. Both targeted moves share
 * one gaze-based target search with a block line-of-sight trace.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.ModeMasterySystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class UchihaJutsuCastHelper {

    /**
     * These ids double as DojutsuStateSystem and ModeMasterySystem keys; the itachi and obito
     * variants pass the base checks, yet toggling stores state and reads mastery under
     * BASE_SHARINGAN_REQUIREMENT_ID.
     */
    public static final String BASE_SHARINGAN_REQUIREMENT_ID = "base_sharingan";
    public static final String BASE_SHARINGAN_ITACHI_REQUIREMENT_ID = "base_sharingan_itachi";
    public static final String BASE_SHARINGAN_OBITO_REQUIREMENT_ID = "base_sharingan_obito";
    public static final String SASUKE_MANGEKYO_REQUIREMENT_ID = "sasuke_ms";
    public static final String ITACHI_MANGEKYO_REQUIREMENT_ID = "itachi_ms";
    public static final String ITACHI_CROW_GENJUTSU_REQUIREMENT_ID = "uchiha_itachi_crow_genjutsu";
    public static final String SASUKE_GENJUTSU_REQUIREMENT_ID = "uchiha_sasuke_genjutsu";
    public static final String SHACKLING_STAKES_REQUIREMENT_ID = "itachi_shackling_stakes";
    public static final String CROW_GENJUTSU_SELECTED_MOVE = "Crow Genjutsu";
    public static final String SASUKE_GENJUTSU_SELECTED_MOVE = "Sharingan Genjutsu";

    /**
     * The level-0 and level-5 pairs below are interpolated by scaleByMastery, so level 3 speed is
     * 0.12 + 0.12 * 0.6 = 0.192.
     */
    public static final double SHARINGAN_ACTIVATION_COST = 0.0D;
    public static final int SHARINGAN_COOLDOWN_TICKS = 40;
    public static final double SHARINGAN_SPEED_LEVEL_0 = 0.12D;
    public static final double SHARINGAN_SPEED_LEVEL_5 = 0.24D;
    public static final double SHARINGAN_M1_DAMAGE_LEVEL_0 = 0.08D;
    public static final double SHARINGAN_M1_DAMAGE_LEVEL_5 = 0.18D;
    public static final double DOJUTSU_DODGE_LEVEL_0 = 0.05D;
    public static final double DOJUTSU_DODGE_LEVEL_5 = 0.10D;

    public static final double CROW_GENJUTSU_COST = 100.0D;
    public static final int CROW_GENJUTSU_COOLDOWN_TICKS = 280;
    /**
     * Base, minimum and maximum form a triple for scaleByGenjutsuStat; because minimum equals
     * base, a negative genjutsu stat never shortens invisibility below 40 ticks.
     */
    public static final int CROW_GENJUTSU_INVISIBILITY_TICKS = 40;
    public static final int CROW_GENJUTSU_MIN_INVISIBILITY_TICKS = 40;
    public static final int CROW_GENJUTSU_MAX_INVISIBILITY_TICKS = 120;

    public static final double SASUKE_GENJUTSU_COST = 110.0D;
    public static final int SASUKE_GENJUTSU_COOLDOWN_TICKS = 200;
    /**
     * Range triple for scaleByGenjutsuStat: stat 0 gives 20, stat 60 or more gives 24, stat -20 or
     * less gives 18.
     */
    public static final double SASUKE_GENJUTSU_RANGE = 20.0D;
    public static final double SASUKE_GENJUTSU_MIN_RANGE = 18.0D;
    public static final double SASUKE_GENJUTSU_MAX_RANGE = 24.0D;
    /**
     * At stat 30, getSasukeGenjutsuDamageForStat yields 16 + 8 * 0.5 = 20.
     */
    public static final float SASUKE_GENJUTSU_DAMAGE = 16.0F;
    public static final float SASUKE_GENJUTSU_MIN_DAMAGE = 13.0F;
    public static final float SASUKE_GENJUTSU_MAX_DAMAGE = 24.0F;
    /**
     * Stun triple: stat 15 gives 60 + 28 * 0.25 = 67 ticks.
     */
    public static final int SASUKE_GENJUTSU_STUN_TICKS = 60;
    public static final int SASUKE_GENJUTSU_MIN_STUN_TICKS = 48;
    public static final int SASUKE_GENJUTSU_MAX_STUN_TICKS = 88;
    /**
     * Evaluates to ceil(88 * 1.4) = ceil(123.2) = 124 ticks.
     */
    public static final int SASUKE_GENJUTSU_MAX_EFFECT_TICKS = (int) Math.ceil(SASUKE_GENJUTSU_MAX_STUN_TICKS * 1.4D);
    /**
     * Extra hit radius at full stat; getSasukeGenjutsuLockAssist scales it linearly from 0 at stat
     * 0 up to this value at stat 60.
     */
    public static final double SASUKE_GENJUTSU_MAX_LOCK_ASSIST = 0.28D;

    public static final double SHACKLING_STAKES_COST = 200.0D;
    public static final int SHACKLING_STAKES_COOLDOWN_TICKS = 180;
    public static final double SHACKLING_STAKES_RANGE = 20.0D;
    public static final double SHACKLING_STAKES_MIN_RANGE = 18.0D;
    public static final double SHACKLING_STAKES_MAX_RANGE = 24.0D;
    public static final double SHACKLING_STAKES_MAX_LOCK_ASSIST = 0.28D;
    /**
     * Age limit after which tickShacklingStakesProjectile removes a stake on the server.
     */
    public static final int SHACKLING_STAKES_MAX_LIFE_TICKS = 1000;

    private UchihaJutsuCastHelper() {
    }

    /**
     * requireSharinganContext rejects any requirement outside the three base ids by throwing, so a
     * mismatched requirement never reaches the toggle.
     */
    public static boolean toggleSharingan(JutsuCastContext context) {
        JutsuCastContext castContext = requireSharinganContext(context);
        return toggleSharingan(castContext.getPlayer(), castContext.getSlot(), castContext.getRequirement());
    }

    /**
     * toggleMangekyo then throws for any requirement whose id is not one of the two Mangekyo ids.
     */
    public static boolean toggleSasukeMangekyo(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Sasuke Mangekyo Sharingan cast", SASUKE_MANGEKYO_REQUIREMENT_ID);
        return toggleMangekyo(castContext.getPlayer(), castContext.getSlot(), castContext.getRequirement());
    }

    public static boolean toggleItachiMangekyo(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Itachi Mangekyo Sharingan cast", ITACHI_MANGEKYO_REQUIREMENT_ID);
        return toggleMangekyo(castContext.getPlayer(), castContext.getSlot(), castContext.getRequirement());
    }

    /**
     * Returns false without spending chakra or sending a message while Shackling Stakes is active
     * on the caster or the caster is fully stunned. Cost and cooldown come from the requirement,
     * and the cooldown is set only after the effect has run.
     */
    public static boolean castCrowGenjutsu(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Crow Genjutsu cast", ITACHI_CROW_GENJUTSU_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (ShacklingStakesStatusSystem.isActive(player) || CombatControlStatusSystem.isFullyStunned(player)) {
            return false;
        }
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            send(player, "Not enough chakra.");
            return false;
        }
        performCrowGenjutsu(player);
        castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
        return true;
    }

    /**
     * Unlike the other casts, cost and cooldown come from this class's constants rather than the
     * requirement. The context's own failure message is suppressed so only the Sharingan hint
     * shows. Chakra is spent and the cooldown set even when nothing is caught; that case still
     * returns true, with a sound and a message in place of the effect.
     */
    public static boolean castShacklingStakes(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Shackling Stakes cast", SHACKLING_STAKES_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!isSharinganActive(player)) {
            castContext.suppressFailureMessage();
            send(player, "Activate your Sharingan or Mangekyo Sharingan first.");
            return false;
        }
        if (!castContext.spendChakra(SHACKLING_STAKES_COST)) {
            send(player, "Not enough chakra.");
            return false;
        }
        boolean hit = performShacklingStakes(player);
        castContext.setCooldown(SHACKLING_STAKES_COOLDOWN_TICKS);
        if (!hit) {
            JutsuSoundHelper.playSharinganEquip(player);
            send(player, "No eligible target in your Sharingan's line of sight.");
        }
        return true;
    }

    /**
     * On the server, a stake whose owner JutsuOwnerLifecycle no longer reports as live returns
     * before any setting below is applied; where field_72995_K is true the owner check is skipped.
     * Stakes that pass get func_189654_d(true) and disallowed pickup, and on the server a stake
     * whose field_70173_aa reaches SHACKLING_STAKES_MAX_LIFE_TICKS is removed through
     * removeHuntAware.
     */
    public static void tickShacklingStakesProjectile(ShacklingStakesProjectiles.ShacklingStakesProjectile projectile) {
        if (projectile == null || projectile.field_70170_p == null) {
            return;
        }
        if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
            return;
        }
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= SHACKLING_STAKES_MAX_LIFE_TICKS) {
            projectile.removeHuntAware();
        }
    }

    /**
     * Only chakra gates this cast; chakra and cooldown come from the requirement and are consumed
     * even on a miss, which still returns true after telling the player.
     */
    public static boolean castSasukeGenjutsu(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Sasuke Genjutsu cast", SASUKE_GENJUTSU_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            send(player, "Not enough chakra.");
            return false;
        }

        boolean hit = performSasukeGenjutsu(player);
        castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
        if (!hit) {
            send(player, "No target in your Sharingan's line of sight.");
        }
        return true;
    }

    /**
     * True for any of the three base ids; a null id gives false because equals is called on the
     * constants.
     */
    public static boolean isBaseSharinganRequirement(String requirementId) {
        return BASE_SHARINGAN_REQUIREMENT_ID.equals(requirementId)
                || BASE_SHARINGAN_ITACHI_REQUIREMENT_ID.equals(requirementId)
                || BASE_SHARINGAN_OBITO_REQUIREMENT_ID.equals(requirementId);
    }

    public static boolean isSasukeMangekyoRequirement(String requirementId) {
        return SASUKE_MANGEKYO_REQUIREMENT_ID.equals(requirementId);
    }

    public static boolean isItachiMangekyoRequirement(String requirementId) {
        return ITACHI_MANGEKYO_REQUIREMENT_ID.equals(requirementId);
    }

    public static boolean isMangekyoRequirement(String requirementId) {
        return isSasukeMangekyoRequirement(requirementId) || isItachiMangekyoRequirement(requirementId);
    }

    public static boolean isCrowGenjutsuRequirement(String requirementId) {
        return ITACHI_CROW_GENJUTSU_REQUIREMENT_ID.equals(requirementId);
    }

    /**
     * True when the base state or either Mangekyo state is on, so the bonuses below also apply
     * while only a Mangekyo is active.
     */
    public static boolean isSharinganActive(Entity entity) {
        return DojutsuStateSystem.isDojutsuActive(entity, BASE_SHARINGAN_REQUIREMENT_ID) || isMangekyoActive(entity);
    }

    public static boolean isSasukeMangekyoActive(Entity entity) {
        return DojutsuStateSystem.isDojutsuActive(entity, SASUKE_MANGEKYO_REQUIREMENT_ID);
    }

    public static boolean isItachiMangekyoActive(Entity entity) {
        return DojutsuStateSystem.isDojutsuActive(entity, ITACHI_MANGEKYO_REQUIREMENT_ID);
    }

    public static boolean isMangekyoActive(Entity entity) {
        return isSasukeMangekyoActive(entity) || isItachiMangekyoActive(entity);
    }

    /**
     * Mastery is always read from the base id, even when only a Mangekyo is active; an inactive
     * eye gives 0, and level 5 gives 0.24.
     */
    public static double getSharinganSpeedBonus(Entity entity) {
        if (!isSharinganActive(entity)) {
            return 0.0D;
        }
        return scaleByMastery(ModeMasterySystem.getLevel(entity, BASE_SHARINGAN_REQUIREMENT_ID),
                SHARINGAN_SPEED_LEVEL_0,
                SHARINGAN_SPEED_LEVEL_5);
    }

    public static double getSharinganM1DamageBonus(Entity entity) {
        if (!isSharinganActive(entity)) {
            return 0.0D;
        }
        return scaleByMastery(ModeMasterySystem.getLevel(entity, BASE_SHARINGAN_REQUIREMENT_ID),
                SHARINGAN_M1_DAMAGE_LEVEL_0,
                SHARINGAN_M1_DAMAGE_LEVEL_5);
    }

    /**
     * Returns 0 for a null entity, a null or empty id, or any id outside the Sharingan family and
     * "byakugan". Sharingan variants and Mangekyo ids are folded to the base id so they share its
     * mastery level, while byakugan reads its own; level 2 gives 0.05 + 0.05 * 0.4 = 0.07.
     */
    public static double getDojutsuDodgeChance(Entity entity, String requirementId) {
        if (entity == null || requirementId == null || requirementId.isEmpty()) {
            return 0.0D;
        }
        if (isBaseSharinganRequirement(requirementId) || isMangekyoRequirement(requirementId)) {
            requirementId = BASE_SHARINGAN_REQUIREMENT_ID;
        }
        if (!BASE_SHARINGAN_REQUIREMENT_ID.equals(requirementId) && !"byakugan".equals(requirementId)) {
            return 0.0D;
        }
        int level = ModeMasterySystem.getLevel(entity, requirementId);
        return scaleByMastery(level, DOJUTSU_DODGE_LEVEL_0, DOJUTSU_DODGE_LEVEL_5);
    }

    /**
     * A null entity reads as stat 0 in getEffectiveGenjutsu, giving the base 20 blocks.
     */
    public static double getSasukeGenjutsuRange(Entity entity) {
        return getSasukeGenjutsuRangeForStat(getEffectiveGenjutsu(entity));
    }

    public static double getSasukeGenjutsuRangeForStat(double genjutsuStat) {
        return scaleByGenjutsuStat(genjutsuStat,
                SASUKE_GENJUTSU_MIN_RANGE,
                SASUKE_GENJUTSU_RANGE,
                SASUKE_GENJUTSU_MAX_RANGE);
    }

    /**
     * Same scaling as the Sasuke genjutsu range; stat -10 gives 20 - 2 * 0.5 = 19.
     */
    public static double getShacklingStakesRange(Entity entity) {
        return getShacklingStakesRangeForStat(getEffectiveGenjutsu(entity));
    }

    public static double getShacklingStakesRangeForStat(double genjutsuStat) {
        return scaleByGenjutsuStat(genjutsuStat,
                SHACKLING_STAKES_MIN_RANGE,
                SHACKLING_STAKES_RANGE,
                SHACKLING_STAKES_MAX_RANGE);
    }

    /**
     * Narrowed from the double result; stat 60 gives 24.
     */
    public static float getSasukeGenjutsuDamage(Entity entity) {
        return (float) getSasukeGenjutsuDamageForStat(getEffectiveGenjutsu(entity));
    }

    public static double getSasukeGenjutsuDamageForStat(double genjutsuStat) {
        return scaleByGenjutsuStat(genjutsuStat,
                SASUKE_GENJUTSU_MIN_DAMAGE,
                SASUKE_GENJUTSU_DAMAGE,
                SASUKE_GENJUTSU_MAX_DAMAGE);
    }

    public static int getSasukeGenjutsuStunTicks(Entity entity) {
        return getSasukeGenjutsuStunTicksForStat(getEffectiveGenjutsu(entity));
    }

    /**
     * Rounded to the nearest tick and kept at least 1; stat -20 gives 48.
     */
    public static int getSasukeGenjutsuStunTicksForStat(double genjutsuStat) {
        return Math.max(1, (int) Math.round(scaleByGenjutsuStat(genjutsuStat,
                SASUKE_GENJUTSU_MIN_STUN_TICKS,
                SASUKE_GENJUTSU_STUN_TICKS,
                SASUKE_GENJUTSU_MAX_STUN_TICKS)));
    }

    public static int getCrowGenjutsuInvisibilityTicks(Entity entity) {
        return getCrowGenjutsuInvisibilityTicksForStat(getEffectiveGenjutsu(entity));
    }

    /**
     * Stat 30 gives 40 + 80 * 0.5 = 80 ticks; with these constants the result never drops below
     * 40.
     */
    public static int getCrowGenjutsuInvisibilityTicksForStat(double genjutsuStat) {
        return Math.max(1, (int) Math.round(scaleByGenjutsuStat(genjutsuStat,
                CROW_GENJUTSU_MIN_INVISIBILITY_TICKS,
                CROW_GENJUTSU_INVISIBILITY_TICKS,
                CROW_GENJUTSU_MAX_INVISIBILITY_TICKS)));
    }

    /**
     * Builds the mastery bonus line from the passed level. Level 5 on base_sharingan or a Mangekyo
     * id gives "Speed +24% M1 +18% Dodge 10%"; byakugan shows a fixed 30% M1 plus scaled dodge;
     * any other id returns an empty string.
     */
    public static String getDojutsuMasteryBonusText(Entity entity, String requirementId, int level) {
        if (BASE_SHARINGAN_REQUIREMENT_ID.equals(requirementId) || isMangekyoRequirement(requirementId)) {
            return "Speed +" + percent(scaleByMastery(level, SHARINGAN_SPEED_LEVEL_0, SHARINGAN_SPEED_LEVEL_5))
                    + " M1 +" + percent(scaleByMastery(level, SHARINGAN_M1_DAMAGE_LEVEL_0, SHARINGAN_M1_DAMAGE_LEVEL_5))
                    + " Dodge " + percent(scaleByMastery(level, DOJUTSU_DODGE_LEVEL_0, DOJUTSU_DODGE_LEVEL_5));
        }
        if ("byakugan".equals(requirementId)) {
            return "M1 +" + percent(0.30D)
                    + " (no sword) Dodge " + percent(scaleByMastery(level, DOJUTSU_DODGE_LEVEL_0, DOJUTSU_DODGE_LEVEL_5));
        }
        return "";
    }

    /**
     * Grants the shared clan unlock, then the caller's branch unlock, then the base Sharingan
     * unlock, each through ShinobiUnlockService.
     */
    public static void grantSharedUchihaUnlocks(ServerPlayerEntity player, String branchUnlockId) {
        grantUnlock(player, "iceeramen:uchiha");
        grantUnlock(player, branchUnlockId);
        grantUnlock(player, "iceeramen:base_sharingan_unlock");
    }

    /**
     * Throws for a missing player or world, where field_72995_K is set, and for a null or non-base
     * requirement. If the base state is already on, it is switched off and true is returned with
     * no chakra or cooldown. Otherwise canUse and the chakra spend run first, so a failed check
     * leaves any current eye mode untouched; only then are other dojutsu turned off, the base
     * state set and derived stats recomputed after the switch.
     */
    private static boolean toggleSharingan(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Sharingan cast requires a server player with a world.");
        }
        if (requirement == null) {
            throw new IllegalStateException("Sharingan cast requires a modern jutsu requirement.");
        }
        if (!isBaseSharinganRequirement(requirement.getId())) {
            throw new IllegalStateException("Sharingan cast received requirement id " + requirement.getId() + ".");
        }
        if (DojutsuStateSystem.isBaseSharinganActive(player)) {
            DojutsuStateSystem.deactivateDojutsu(player, BASE_SHARINGAN_REQUIREMENT_ID, true);
            return true;
        }

        if (!JutsuRequirementHelper.canUse(player, requirement.getId(), true)) {
            return false;
        }
        if (!JutsuCombatService.spendModernChakra(player, requirement.getChakraCost())) {
            send(player, "Not enough chakra.");
            return false;
        }

        DojutsuStateSystem.deactivateAllDojutsuExcept(player, BASE_SHARINGAN_REQUIREMENT_ID, true);
        DojutsuStateSystem.activateDojutsu(player, BASE_SHARINGAN_REQUIREMENT_ID);
        ShinobiBuildSystem.applyDerivedStats(player);
        JutsuCombatService.setModernCooldown(player, slot, requirement, requirement.getCooldownTicks());
        JutsuSoundHelper.playSharinganEquip(player);
        return true;
    }

    /**
     * Same flow as toggleSharingan, but state is keyed by the specific Mangekyo id, so switching
     * from one Mangekyo to the other turns the first off through deactivateAllDojutsuExcept, and
     * repeating the same toggle turns it off at no cost.
     */
    private static boolean toggleMangekyo(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Mangekyo Sharingan cast requires a server player with a world.");
        }
        if (requirement == null || !isMangekyoRequirement(requirement.getId())) {
            throw new IllegalStateException("Mangekyo Sharingan cast requires a supported Mangekyo requirement.");
        }
        String requirementId = requirement.getId();
        if (DojutsuStateSystem.isDojutsuActive(player, requirementId)) {
            DojutsuStateSystem.deactivateDojutsu(player, requirementId, true);
            return true;
        }

        if (!JutsuRequirementHelper.canUse(player, requirement.getId(), true)) {
            return false;
        }
        if (!JutsuCombatService.spendModernChakra(player, requirement.getChakraCost())) {
            send(player, "Not enough chakra.");
            return false;
        }

        DojutsuStateSystem.deactivateAllDojutsuExcept(player, requirementId, true);
        DojutsuStateSystem.activateDojutsu(player, requirementId);
        ShinobiBuildSystem.applyDerivedStats(player);
        JutsuCombatService.setModernCooldown(player, slot, requirement, requirement.getCooldownTicks());
        JutsuSoundHelper.playSharinganEquip(player);
        return true;
    }

    /**
     * Called without an expected id, then checked against the three base ids so any variant is
     * accepted.
     */
    private static JutsuCastContext requireSharinganContext(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Sharingan cast");
        String requirementId = castContext.getRequirement().getId();
        if (!isBaseSharinganRequirement(requirementId)) {
            throw new IllegalStateException("Sharingan cast received requirement id " + requirementId + ".");
        }
        return castContext;
    }

    /**
     * The invisibility length is computed once and passed to both stealth and the visual packet so
     * they match; root, silence and control debuffs are cleared before stealth is applied.
     */
    private static void performCrowGenjutsu(ServerPlayerEntity player) {
        int invisibilityTicks = getCrowGenjutsuInvisibilityTicks(player);
        CombatControlStatusSystem.clearRootAndSilence(player);
        clearTrapLikeStatuses(player);
        StatusController.applyStealth(player, invisibilityTicks, 0, ITACHI_CROW_GENJUTSU_REQUIREMENT_ID);
        UchihaVisualNetwork.sendCrowGenjutsu(player, invisibilityTicks);
    }

    /**
     * Damage is the fixed SASUKE_GENJUTSU_DAMAGE; stun starts from the 60-tick base and
     * GenjutsuContestSystem.scaleDuration adjusts it for caster and target. The same stun length
     * drives root, silence and the visual packet. A miss spawns particles and returns false.
     */
    private static boolean performSasukeGenjutsu(ServerPlayerEntity player) {
        double range = getSasukeGenjutsuRange(player);
        double lockAssist = getSasukeGenjutsuLockAssist(player);
        net.minecraft.entity.LivingEntity target = findLineOfSightTarget(player, range, lockAssist);
        if (target == null) {
            spawnGenjutsuMissParticles(player);
            return false;
        }

        float damage = SASUKE_GENJUTSU_DAMAGE;
        int stunTicks = GenjutsuContestSystem.scaleDuration(player, target, SASUKE_GENJUTSU_STUN_TICKS);
        target.func_70097_a(ElementalJutsuDamage.genjutsu(player), damage);
        CombatControlStatusSystem.rootAndSilence(target, stunTicks, target.func_213303_ch(), SASUKE_GENJUTSU_REQUIREMENT_ID);
        UchihaVisualNetwork.sendSasukeGenjutsu(player, target, stunTicks);
        return true;
    }

    /**
     * A miss covers both no target and a target that ShacklingStakesStatusSystem.tryStart refuses;
     * both show the miss particles and return false.
     */
    private static boolean performShacklingStakes(ServerPlayerEntity player) {
        double range = getShacklingStakesRange(player);
        double lockAssist = getShacklingStakesLockAssist(player);
        net.minecraft.entity.LivingEntity target = findLineOfSightTarget(player, range, lockAssist);
        if (target != null && ShacklingStakesStatusSystem.tryStart(player, target)) {
            return true;
        }

        spawnGenjutsuMissParticles(player);
        return false;
    }

    private static net.minecraft.entity.LivingEntity findLineOfSightTarget(ServerPlayerEntity player, double range) {
        return findLineOfSightTarget(player, range, 0.0D);
    }

    /**
     * Picks the nearest valid living entity lying along the caster's gaze, or null outside a
     * ServerWorld or when none passes.
     */
    private static net.minecraft.entity.LivingEntity findLineOfSightTarget(ServerPlayerEntity player, double range, double lockAssist) {
        if (!(player.field_70170_p instanceof ServerWorld)) {
            return null;
        }

        Vector3d eye = player.func_174824_e(1.0F);
        Vector3d look = player.func_70040_Z();
        // A look vector whose func_189985_c value is under 0.0001 is replaced by (0, 0, 1) so the
        // search still has a direction.
        if (look.func_189985_c() < 0.0001D) {
            look = new Vector3d(0.0D, 0.0D, 1.0D);
        } else {
            look = look.func_72432_b();
        }
        Vector3d end = eye.func_178787_e(look.func_186678_a(range));

        // The caster's box is stretched along the look by range and padded by 1.35 to gather
        // candidates cheaply before the finer test.
        AxisAlignedBB box = player.func_174813_aQ()
                .func_72321_a(look.field_72450_a * range, look.field_72448_b * range, look.field_72449_c * range)
                .func_186662_g(1.35D);
        List<net.minecraft.entity.LivingEntity> candidates = player.field_70170_p.func_175647_a(
                net.minecraft.entity.LivingEntity.class,
                box,
                candidate -> isValidCombatTarget(player, candidate));
        // Sorted by func_70068_e against the caster; because the later test uses strict less-than,
        // ties keep the earlier entry in this order.
        candidates.sort(Comparator.comparingDouble(candidate -> candidate.func_70068_e(player)));

        net.minecraft.entity.LivingEntity bestTarget = null;
        // Starts just above range so the first passing candidate near range still replaces it.
        double bestDistance = range + 1.0D;
        for (net.minecraft.entity.LivingEntity target : candidates) {
            // The aim point is raised above the target position by 0.58 times func_213302_cg.
            Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.58F, 0.0D);
            // along measures the aim point's offset from the eye on the look direction; points
            // behind the eye or past range are skipped.
            double along = center.func_178788_d(eye).func_72430_b(look);
            if (along < 0.0D || along > range) {
                continue;
            }

            Vector3d closest = eye.func_178787_e(look.func_186678_a(along));
            // The hit radius is at least 0.55, otherwise 0.72 of func_213311_cf, plus lock assist:
            // a value of 0.6 at stat 30 gives max(0.55, 0.432) + 0.14 = 0.69. It is compared
            // squared, and the ray trace runs only for candidates already inside it.
            double radius = Math.max(0.55D, target.func_213311_cf() * 0.72D) + Math.max(0.0D, lockAssist);
            if (center.func_72436_e(closest) > radius * radius || !hasLineOfSight(player, target)) {
                continue;
            }

            // Ranking uses straight distance from eye to aim point, not the offset along the ray.
            double distance = eye.func_72438_d(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestTarget = target;
            }
        }
        return bestTarget;
    }

    /**
     * Traces from eye point to eye point; blocks with colliders stop the trace, fluids are
     * ignored, and a null or MISS result counts as clear.
     */
    private static boolean hasLineOfSight(ServerPlayerEntity viewer, net.minecraft.entity.LivingEntity target) {
        Vector3d from = viewer.func_174824_e(1.0F);
        Vector3d to = target.func_174824_e(1.0F);
        RayTraceResult result = viewer.field_70170_p.func_217299_a(new RayTraceContext(
                from,
                to,
                RayTraceContext.BlockMode.COLLIDER,
                RayTraceContext.FluidMode.NONE,
                viewer));
        return result == null || result.func_216346_c() == RayTraceResult.Type.MISS;
    }

    /**
     * Rejects self, anything failing func_70089_S, cases where either side has func_175149_v set,
     * targets func_184191_r reports for the attacker, and players in the attacker's party; the
     * rest pass only as a server player, a MonsterEntity or a shinobi NPC.
     */
    private static boolean isValidCombatTarget(ServerPlayerEntity attacker, net.minecraft.entity.LivingEntity target) {
        if (attacker == null || target == null || attacker == target || !target.func_70089_S()) {
            return false;
        }
        if (attacker.func_175149_v() || target.func_175149_v()) {
            return false;
        }
        if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v()) {
            return false;
        }
        if (attacker.func_184191_r(target)) {
            return false;
        }
        if (target instanceof ServerPlayerEntity
                && ShinobiPartyManager.areInSameParty(attacker, (ServerPlayerEntity) target)) {
            return false;
        }
        return target instanceof ServerPlayerEntity
                || target instanceof MonsterEntity
                || isShinobiNpc(target);
    }

    /**
     * Matches by class name substring, so any class whose fully qualified name contains
     * ShinobiNpcEntity counts, with no compile-time reference to that type.
     */
    private static boolean isShinobiNpc(net.minecraft.entity.LivingEntity target) {
        return target != null && target.getClass().getName().contains("ShinobiNpcEntity");
    }

    private static void clearTrapLikeStatuses(net.minecraft.entity.LivingEntity entity) {
        StatusController.clearControlDebuffs(entity);
        CombatControlStatusSystem.clearRootAndSilence(entity);
    }

    /**
     * Places the burst 2.0 along the look from the eye; unlike the target search, a near-zero look
     * is kept as is.
     */
    private static void spawnGenjutsuMissParticles(ServerPlayerEntity player) {
        if (!(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        Vector3d eye = player.func_174824_e(1.0F);
        Vector3d look = player.func_70040_Z();
        if (look.func_189985_c() > 0.0001D) {
            look = look.func_72432_b();
        }
        Vector3d point = eye.func_178787_e(look.func_186678_a(2.0D));
        JutsuVisualBurstNetwork.send(world, 33, point,
                look, 1.0F, 25, player.func_145782_y() * 31 + player.field_70173_aa, 64.0D);
    }

    private static void grantUnlock(ServerPlayerEntity player, String unlockId) {
        ShinobiUnlockService.grantUnlock(player, unlockId);
    }

    /**
     * Levels are clamped to 0..5 before interpolating, so level 7 gives the level-5 value and -1
     * gives the level-0 value.
     */
    private static double scaleByMastery(int level, double level0, double level5) {
        int clamped = Math.max(0, Math.min(5, level));
        return level0 + ((level5 - level0) * (clamped / 5.0D));
    }

    /**
     * A null entity counts as stat 0, which makes every scaled value return its base.
     */
    private static double getEffectiveGenjutsu(Entity entity) {
        return entity == null ? 0.0D : GenjutsuContestSystem.getAttackStat(entity);
    }

    /**
     * Negative stats give no assist; stat 15 gives 0.28 * 0.25 = 0.07, and stat 60 or more caps at
     * 0.28.
     */
    private static double getSasukeGenjutsuLockAssist(Entity entity) {
        double genjutsuStat = Math.max(0.0D, getEffectiveGenjutsu(entity));
        return SASUKE_GENJUTSU_MAX_LOCK_ASSIST * Math.min(1.0D, genjutsuStat / 60.0D);
    }

    private static double getShacklingStakesLockAssist(Entity entity) {
        double genjutsuStat = Math.max(0.0D, getEffectiveGenjutsu(entity));
        return SHACKLING_STAKES_MAX_LOCK_ASSIST * Math.min(1.0D, genjutsuStat / 60.0D);
    }

    /**
     * The stat is clamped to -20..60; non-negative stats move base toward max over 60 points,
     * negative ones move base toward min over 20, so stat 0 always returns base.
     */
    private static double scaleByGenjutsuStat(double genjutsuStat, double min, double base, double max) {
        double clamped = Math.max(-20.0D, Math.min(60.0D, genjutsuStat));
        if (clamped >= 0.0D) {
            return base + (max - base) * (clamped / 60.0D);
        }
        return base - (base - min) * (Math.abs(clamped) / Math.abs(-20.0D));
    }

    private static String percent(double value) {
        return trim(value * 100.0D) + "%";
    }

    /**
     * Values within 0.001 of an integer, such as 11.9999, print as "12"; others print with one
     * decimal, then trailing zeros and a bare point are stripped, so 12.04 becomes "12.0" and then
     * "12".
     */
    private static String trim(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.001D) {
            return String.valueOf((int) Math.rint(value));
        }
        String formatted = String.format(Locale.ROOT, "%.1f", value);
        // The decimal-point check stops the loop from eating the zeros of a whole number such as
        // "120".
        while (formatted.endsWith("0") && formatted.indexOf('.') >= 0) {
            formatted = formatted.substring(0, formatted.length() - 1);
        }
        if (formatted.endsWith(".")) {
            formatted = formatted.substring(0, formatted.length() - 1);
        }
        return formatted;
    }

    /**
     * Null or empty messages are dropped without sending anything.
     */
    private static void send(ServerPlayerEntity player, String message) {
        if (player == null || message == null || message.isEmpty()) {
            return;
        }
        player.func_146105_b(new StringTextComponent(message), false);
    }
}
