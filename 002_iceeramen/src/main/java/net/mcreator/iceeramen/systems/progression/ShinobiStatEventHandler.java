/*
 * Rewrites damage in LivingHurtEvent and runs per-tick shinobi upkeep (derived stats, Chakra
 * recovery, rock armour) for players and other living entities. For damage, the attacker's bonuses
 * are applied first, as multipliers on the running amount: the Genjutsu contest or Strength lane
 * scaling, Susanoo, dojutsu, weapon, Tailed Beast, story outfit, cursed seal, Kamui and Susanoo
 * sword bonuses, then Pain scaling. After that come the player target's lane defences and Rinnegan
 * resistance, then rock armour and the wood clone passive. When a ShinobiMeleeHitContext exists,
 * each bonus must also win a named claim on it. Chakra recovery keeps its tick counters in the
 * player's persistent NBT and throws on malformed stored counters.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.items.StoryOutfitBonuses;
import net.mcreator.iceeramen.systems.items.StoryOutfitSets;
import net.mcreator.iceeramen.systems.items.TayuyaCursedSealOutfits;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.FrogKumiteSystem;
import net.mcreator.iceeramen.systems.jutsu.HyugaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.KamuiSpace;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooSwordDamage;
import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.RinneganSummonScaling;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeDamageHelper;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeHitContext;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TenseiganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponAbilityService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class ShinobiStatEventHandler {

    /**
     * Passive Chakra regen accumulates ticks and grants 2% of max Chakra once per
     * period; crouch charging is the faster manual recovery path.
     */
    private static final String CHAKRA_PASSIVE_REGEN_TICKS_KEY = "iceeramen_chakra_passive_regen_ticks";
    /**
     * Persistent-data key for the crouch charge counter; it is removed whenever charging stops, so
     * the next charge starts from zero.
     */
    private static final String CHAKRA_CHARGE_TICKS_KEY = "iceeramen_chakra_charge_ticks";
    /**
     * Example: with a max Chakra of 500, each completed passive period grants 500 * 0.02 = 10
     * before clan and outfit multipliers.
     */
    private static final double PASSIVE_REGEN_FRACTION = 0.02;
    // Passive recovery grants 2% every 7s.
    private static final int PASSIVE_REGEN_PERIOD_TICKS = 140;
    // Crouch charge rate in percent: 2 + Chakra/15.
    private static final double BASE_CHARGE_REGEN_PERCENT = 2.0;
    /**
     * Example: a Chakra stat of 30 gives 2 + 30/15 = 4%, so a max of 500 grants 20 per charge
     * period.
     */
    private static final double CHAKRA_STAT_CHARGE_PERCENT_DIVISOR = 15.0;
    /**
     * A charge grant needs 40 consecutive counted ticks while the charge conditions hold.
     */
    private static final int CHARGE_REGEN_PERIOD_TICKS = 40;
    /**
     * Tag type id handed to func_150297_b when validating stored counters.
     */
    private static final int TAG_ANY_NUMERIC = 99;

    /**
     * Static event holder; never instantiated.
     */
    private ShinobiStatEventHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase with a non-null player proceeds, and the func_201670_d check on the
        // player's world must be false.
        if (event.phase != TickEvent.Phase.END || event.player == null || event.player.field_70170_p.func_201670_d()) {
            return;
        }

        // Derived stats are reapplied only when field_70173_aa is a multiple of 20, not on every
        // tick.
        if (event.player.field_70173_aa % 20 == 0) {
            ShinobiBuildSystem.applyDerivedStats(event.player);
        }

        // Recovery and rock armour run on every accepted tick, after any stat refresh on the same
        // tick.
        recoverChakra(event.player);
        RockArmorSystem.tick(event.player);
    }


    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingUpdateEvent event) {
        // Players are skipped here because onPlayerTick already ticks their rock armour; handling
        // them here too would tick it twice.
        if (event.getEntityLiving() == null || event.getEntityLiving() instanceof PlayerEntity
                || event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.func_201670_d()) {
            return;
        }
        RockArmorSystem.tick(event.getEntityLiving());
    }


    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onLivingHurt(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        // This early return still runs the wood clone passive, so that step happens on every path
        // through the handler.
        if (ElementalJutsuDamage.isSoulRemoval(source) || FrogKumiteSystem.isPunch(source, event.getEntityLiving())) {
            // Soul removal and frog kumite punches skip every shinobi damage modifier.
            YamatoWoodClonePassiveSystem.onAfterRockArmor(event);
            return;
        }
        // A null context means the hit is not treated as shinobi melee; every claim check below
        // then passes automatically.
        ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
        // Without a melee context the attacker is taken from func_76346_g of the source, or is
        // null when the source is null.
        Entity attacker = melee == null
                ? (source == null ? null : source.func_76346_g())
                : melee.getAttacker();
        // responsibleAttacker is used only by the Genjutsu contest; every other bonus below keys
        // off attacker, so self-test attribution affects Genjutsu scaling alone.
        Entity responsibleAttacker = attacker;
        if (responsibleAttacker == null && ElementalJutsuDamage.isOperatorSelfTestDamage(source)) {
            // Operator self-test damage carries no true source; attribute it only
            // when the damage feedback attribution matches this target.
            responsibleAttacker = ShinobiDamageFeedbackAttribution.matchingResponsibleSource(
                    source, event.getEntityLiving());
        }

        // Genjutsu takes the contest scaling instead of the Strength branch, so none of the attack
        // bonuses in that branch apply to it.
        if (ElementalJutsuDamage.isGenjutsu(source)) {
            event.setAmount(GenjutsuContestSystem.scaleDamage(
                    responsibleAttacker, event.getEntityLiving(), event.getAmount()));
        } else if (shouldApplyStrengthDamageMultiplier(source, attacker)
                && (melee == null || melee.canApplyOffensiveEffects() && melee.claim("shinobi_strength"))) {
            // Player melee goes through the legendary weapon scaling; other qualifying damage is
            // scaled by the attacker's lane stat and then by the forge soft multiplier for the
            // source's requirement id.
            event.setAmount(attacker instanceof PlayerEntity && ShinobiMeleeDamageHelper.isPlayerMelee(source)
                    ? LegendaryWeaponAbilityService.scalePlayerMeleeDamage(
                    (PlayerEntity) attacker, source, event.getAmount())
                    : (float) (ShinobiBuildSystem.scaleOutgoingDamageForLane(
                    attacker,
                    ShinobiStatLanes.outgoingLaneStat(source, attacker),
                    event.getAmount()) * ShinobiStatLanes.forgeSoftMultiplier(
                    attacker, ElementalJutsuDamage.requirementFromDamageSource(source))));
            // Example: 10 damage with a bonus of 0.25 becomes 12.5.
            double susanooBonus = SusanooModeSystem.getPerfectStrengthBonus(attacker);
            if (susanooBonus > 0.0
                    && (melee == null || melee.claim("perfect_susanoo_strength"))) {
                event.setAmount((float) (event.getAmount() * (1.0 + susanooBonus)));
            }
            // If the elite bonus is positive and its claim succeeds, the Sharingan and Byakugan M1
            // bonuses are skipped; if the claim fails, control falls to the else branch and they
            // may still apply.
            double eliteDojutsuBonus = getEliteDojutsuAttackDamageBonus(attacker, source);
            if (eliteDojutsuBonus > 0.0
                    && (melee == null || melee.claim("dojutsu_attack"))) {
                event.setAmount((float) (event.getAmount() * (1.0 + eliteDojutsuBonus)));
            } else {
                // Sharingan and Byakugan bonuses can stack on the same hit because each has its
                // own claim key.
                if (shouldApplySharinganM1Multiplier(source, attacker)
                        && (melee == null || melee.claim("uchiha_sharingan_m1"))) {
                    event.setAmount((float) (event.getAmount() * (1.0 + UchihaJutsuCastHelper.getSharinganM1DamageBonus(attacker))));
                }
                if (shouldApplyByakuganUnarmedM1Multiplier(source, attacker)
                        && (melee == null || melee.claim("hyuga_byakugan_unarmed_m1"))) {
                    // The Byakugan unarmed bonus is a fixed 30%: 10 damage becomes 13.
                    event.setAmount((float) (event.getAmount() * 1.30D));
                }
            }
        }

        // Intrinsic weapon-ability damage is excluded from the Strength branch, so this soft
        // weapon multiplier is the stat scaling it receives.
        if (attacker instanceof PlayerEntity
                && LegendaryWeaponAbilityService.isIntrinsicDamageSource(source)
                && (melee == null || melee.claim("soft_weapon_ability"))) {
            event.setAmount((float) (event.getAmount()
                    * ShinobiStatLanes.weaponSoftMultiplier(attacker)));
        }

        // Tailed Beast scaling covers server-player jutsu or melee while the mode is active; the
        // melee test is repeated so melee gets the melee bonus and jutsu the jutsu bonus.
        if (attacker instanceof ServerPlayerEntity
                && (isServerPlayerJutsuDamage(source, attacker)
                || ShinobiMeleeDamageHelper.isPlayerMelee(source))
                && (melee == null || melee.canApplyOffensiveEffects()
                && melee.claim("tailed_beast_damage"))
                && TailedBeastModeSystem.isActive((ServerPlayerEntity) attacker)) {
            event.setAmount(ShinobiMeleeDamageHelper.isPlayerMelee(source)
                    ? TailedBeastModeSystem.applyMeleeDamageBonus(
                    (ServerPlayerEntity) attacker, event.getAmount())
                    : TailedBeastModeSystem.applyJutsuDamageBonus(
                    (ServerPlayerEntity) attacker, event.getAmount()));
        }

        // Story outfit bonuses skip Genjutsu and intrinsic weapon damage; applyStoryOutfitDamage
        // makes its own claims.
        if (attacker instanceof ServerPlayerEntity
                && !ElementalJutsuDamage.isGenjutsu(source)
                && !LegendaryWeaponAbilityService.isIntrinsicDamageSource(source)
                && (melee == null || melee.canApplyOffensiveEffects())) {
            event.setAmount(applyStoryOutfitDamage(
                    (ServerPlayerEntity) attacker, source, melee, event.getAmount()));
        }
        // Cursed seal scaling is attempted for every server-player attacker;
        // applyCursedSealClanDamage returns the amount unchanged when no staged set is worn.
        if (attacker instanceof ServerPlayerEntity
                && (melee == null || melee.canApplyOffensiveEffects())) {
            event.setAmount(applyCursedSealClanDamage(
                    attacker, source, melee, event.getAmount()));
        }
        // Kamui scaling needs the attacker inside Kamui and the same jutsu-or-melee test as the
        // Tailed Beast step.
        if (attacker instanceof ServerPlayerEntity && KamuiSpace.isInKamui(attacker)
                && (isServerPlayerJutsuDamage(source, attacker)
                || ShinobiMeleeDamageHelper.isPlayerMelee(source))
                && (melee == null || melee.canApplyOffensiveEffects()
                && melee.claim("kamui_space"))) {
            event.setAmount(KamuiSpace.scaleOutgoingDamage(attacker, event.getAmount()));
        }
        // The Perfect Susanoo sword bonus requires a melee context, so it never applies to hits
        // without one.
        if (melee != null && melee.canApplyOffensiveEffects()
                && PerfectSusanooSwordDamage.appliesTo(attacker)
                && melee.claim("perfect_susanoo_sword")) {
            event.setAmount(PerfectSusanooSwordDamage.apply(attacker, event.getAmount()));
        }
        // Pain summon scaling runs after every attacker-side bonus and before the target's
        // defences.
        RinneganSummonScaling.scalePainAttack(event, attacker, melee);

        // Defence applies only to player targets: the build's incoming multiplier for the lane
        // times the story outfit reduction for that lane.
        if (event.getEntityLiving() instanceof PlayerEntity) {
            ShinobiStatLanes.DefenseLane defenseLane = ShinobiStatLanes.incomingLane(source);
            event.setAmount((float) (event.getAmount()
                    * ShinobiBuildSystem.getIncomingDamageMultiplier(
                    event.getEntityLiving(), defenseLane)
                    * storyOutfitDefenseMultiplier(event.getEntityLiving(), defenseLane)));
            // Rinnegan resistance is applied last, on the already reduced amount.
            if (DojutsuStateSystem.isRinneganActive(event.getEntityLiving())
                    && RinneganJutsuCastHelper.canReduceDamage(source)) {
                event.setAmount(RinneganJutsuCastHelper.applyResistance(event.getAmount()));
            }
        }
        // Rock armour sees the amount after all attacker and defender scaling.
        RockArmorSystem.handleLivingHurt(event);

        // Runs after the ordinary shinobi damage chain.
        YamatoWoodClonePassiveSystem.onAfterRockArmor(event);
    }

    /** Story armour reduces damage per defensive lane. */
    static double storyOutfitDefenseMultiplier(Entity target,
                                              ShinobiStatLanes.DefenseLane lane) {
        // Only the PHYSICAL and NINJUTSU lanes map to an outfit reduction; every other lane
        // returns 1.0 and leaves damage unchanged.
        if (lane == ShinobiStatLanes.DefenseLane.PHYSICAL) {
            return StoryOutfitBonuses.reductionMultiplier(
                    target, StoryOutfitSets.SetBonus.PHYSICAL_TAKEN);
        }
        if (lane == ShinobiStatLanes.DefenseLane.NINJUTSU) {
            return StoryOutfitBonuses.reductionMultiplier(
                    target, StoryOutfitSets.SetBonus.NINJUTSU_TAKEN);
        }
        return 1.0D;
    }

    static boolean shouldApplyStrengthDamageMultiplier(DamageSource source, Entity attacker) {
        // Pain paths are the one non-player attacker that can receive Strength scaling.
        if (attacker instanceof PainPathEntity) {
            // Pain paths get Strength scaling for everything except Genjutsu and soul removal.
            return !ElementalJutsuDamage.isGenjutsu(source)
                    && !ElementalJutsuDamage.isSoulRemoval(source);
        }
        // Any other non-player attacker, Genjutsu or intrinsic weapon damage gets no Strength
        // scaling.
        if (!(attacker instanceof PlayerEntity)
                || ElementalJutsuDamage.isGenjutsu(source)
                || LegendaryWeaponAbilityService.isIntrinsicDamageSource(source)) {
            return false;
        }
        return ShinobiMeleeDamageHelper.isPlayerMelee(source)
                || isPlayerJutsuDamage(source, attacker);
    }

    /**
     * Example: Tenseigan 0.2 and Rinnegan 0.3 give 0.3; for Almighty Push the Rinnegan term is 0,
     * so 0.2 is used. With neither eye the result is 0 and the caller skips it.
     */
    static double getEliteDojutsuAttackDamageBonus(Entity attacker, DamageSource source) {
        // If both Rinnegan and Tenseigan bonuses apply, the stronger one is used.
        // Almighty Push does not receive the Rinnegan bonus.
        double rinnegan = shouldApplyRinneganAttackDamageBonus(source)
                ? RinneganJutsuCastHelper.getAttackDamageBonus(attacker)
                : 0.0D;
        return Math.max(TenseiganJutsuCastHelper.getAttackDamageBonus(attacker),
                rinnegan);
    }

    /**
     * Only damage tagged with the rinnegan_almighty_push requirement is excluded.
     */
    static boolean shouldApplyRinneganAttackDamageBonus(DamageSource source) {
        return !ElementalJutsuDamage.isRequirementDamage(
                source, "rinnegan_almighty_push");
    }

    static boolean shouldApplySharinganM1Multiplier(DamageSource source, Entity attacker) {
        return attacker instanceof PlayerEntity
                && ShinobiMeleeDamageHelper.isPlayerMelee(source)
                && UchihaJutsuCastHelper.isSharinganActive(attacker);
    }

    static boolean shouldApplyByakuganUnarmedM1Multiplier(DamageSource source, Entity attacker) {
        return attacker instanceof PlayerEntity
                && ShinobiMeleeDamageHelper.isPlayerMelee(source)
                && HyugaJutsuCastHelper.hasByakuganUnarmedM1Bonus(attacker);
    }

    /**
     * Jutsu here means any damage type with the iceeramen_ prefix, unlike
     * isServerPlayerJutsuDamage, which asks ElementalJutsuDamage and does not exclude Genjutsu.
     */
    static boolean isPlayerJutsuDamage(DamageSource source, Entity attacker) {
        return attacker instanceof PlayerEntity
                && isJutsuDamage(source)
                && !ElementalJutsuDamage.isGenjutsu(source)
                && !LegendaryWeaponAbilityService.isIntrinsicDamageSource(source);
    }

    static boolean isServerPlayerJutsuDamage(DamageSource source, Entity attacker) {
        return attacker instanceof ServerPlayerEntity
                && ElementalJutsuDamage.isJutsuDamage(source)
                && !LegendaryWeaponAbilityService.isIntrinsicDamageSource(source);
    }


    /**
     * Returns the amount unchanged when no set is worn, when Tailed Beast Mode is active or when
     * the hit comes from a Tailed Beast requirement; otherwise it multiplies in the melee and
     * signature bonuses.
     */
    static float applyStoryOutfitDamage(ServerPlayerEntity player, DamageSource source,
                                        ShinobiMeleeHitContext melee, float amount) {
        StoryOutfitSets.Entry set = StoryOutfitBonuses.activeSet(player);
        // Story outfit bonuses do not apply while Tailed Beast Mode is active.
        if (set == null || TailedBeastModeSystem.isActive(player)) {
            return amount;
        }
        String requirementId = ElementalJutsuDamage.requirementFromDamageSource(source);
        if (TailedBeastModeSystem.isTailedBeastRequirement(requirementId)
                || "tailed_beast_mode_bomb".equals(requirementId)) {
            return amount;
        }
        // An empty requirement id skips the registry lookup and leaves the requirement null.
        JutsuRequirement requirement = requirementId.isEmpty() ? null
                : JutsuRequirementRegistry.get(requirementId);
        String releaseKey = requirement == null ? null : requirement.getReleaseKey();
        String category = requirement == null ? null : requirement.getCategory();
        boolean jutsu = requirement != null || ElementalJutsuDamage.isJutsuDamage(source);
        // The damage type decides the release, and basic releases are placed in the basic_nature
        // category so signatures can match them.
        if (requirement == null && jutsu) {
            // Jutsu damage without a registered requirement is classified by its damage type.
            releaseKey = legacyReleaseKey(source);
            category = releaseKey != null && ShinobiBuildSystem.isBasicRelease(releaseKey)
                    ? "basic_nature" : null;
        }
        double multiplier = 1.0D;
        // The melee set bonus also covers damage whose release key is lee, not only player melee.
        if (set.setBonus() == StoryOutfitSets.SetBonus.MELEE_DAMAGE
                && (ShinobiMeleeDamageHelper.isPlayerMelee(source) || "lee".equals(releaseKey))
                && (melee == null || melee.claim("story_outfit_melee"))) {
            multiplier *= 1.0D + StoryOutfitSets.SetBonus.MELEE_DAMAGE.amount();
        }
        StoryOutfitSets.Signature signature = set.signature();
        // Sword signatures match player melee while holding a sword; other signatures need jutsu
        // damage whose release and category match.
        boolean signatureHit = signature != null && (signature.swordHits()
                ? ShinobiMeleeDamageHelper.isPlayerMelee(source)
                && StoryOutfitBonuses.holdsSword(player)
                : jutsu && signature.matches(releaseKey, category));
        if (signatureHit && (melee == null || melee.claim("story_outfit_signature"))) {
            multiplier *= 1.0D + signature.damageBonus();
        }
        // Bonuses multiply: melee 0.1 and signature 0.2 give 1.1 * 1.2 = 1.32, so 10 becomes 13.2.
        // When neither applies, the original float is returned unchanged.
        return multiplier == 1.0D ? amount : (float) (amount * multiplier);
    }

    static float applyCursedSealClanDamage(Entity source, DamageSource damageSource,
                                           ShinobiMeleeHitContext melee, float amount) {
        // A stage of zero or less means no staged cursed seal set is worn.
        int stage = TayuyaCursedSealOutfits.wornSetStage(source);
        if (stage <= 0) {
            return amount;
        }
        String requirementId = ElementalJutsuDamage.requirementFromDamageSource(damageSource);
        double multiplier = TayuyaCursedSealOutfits.clanDamageMultiplier(stage, requirementId);
        // The claim is attempted only when the multiplier differs from 1.0, so a neutral
        // multiplier never uses up the tayuya_cursed_seal key.
        return multiplier == 1.0D || melee != null && !melee.claim("tayuya_cursed_seal")
                ? amount : (float) (amount * multiplier);
    }

    /**
     * The checks run in order, so a source that counts as both ice and water maps to ice;
     * unmatched types return null.
     */
    static String legacyReleaseKey(DamageSource source) {
        if (source == null) {
            return null;
        }
        String type = source.func_76355_l();
        if (ElementalJutsuDamage.isIce(source)) {
            return "ice";
        }
        if (ElementalJutsuDamage.isWater(source)
                || ElementalJutsuDamage.isWaterDrowning(source)
                || "iceeramen_shark_bullet".equals(type)) {
            return "water";
        }
        if ("iceeramen_wind".equals(type)) {
            return "wind";
        }
        if (ElementalJutsuDamage.isLightningJutsuDamageType(type)) {
            return "lightning";
        }
        if ("iceeramen_earth_spikes".equals(type)) {
            return "earth";
        }
        if ("iceeramen_dust_cube".equals(type) || "iceeramen_dust_beam".equals(type)) {
            return "dust";
        }
        if ("iceeramen_great_fireball".equals(type)
                || "iceeramen_destroyer_flame".equals(type)
                || "iceeramen_phoenix_flower".equals(type)) {
            return "fire";
        }
        return null;
    }

    /**
     * Applies passive Chakra regen (skipped while chakra-saturated), crouch
     * charging and saturation recovery, then syncs the result.
     */
    private static void recoverChakra(PlayerEntity player) {
        // A non-positive max stops recovery before any counter is read or changed.
        double max = ShinobiBuildSystem.getMaxChakra(player);
        if (max <= 0.0) {
            return;
        }

        CompoundNBT data = player.getPersistentData();
        double currentChakra = JutsuCombatService.getRawChakra(player, "chakra recovery");
        // Saturation is consulted only for server players.
        boolean chakraSaturated = player instanceof ServerPlayerEntity
                && ChakraSaturationSystem.getRemainingPoints(player) > 0.0;
        // While saturated, updatePassiveRegen is not called at all, so the passive counter is
        // neither advanced nor cleared until saturation ends.
        double recovery = chakraSaturated
                ? 0.0 : updatePassiveRegen(player, data, currentChakra, max);
        // Crouch charging still runs while saturated.
        recovery += updateCrouchCharge(player, data, currentChakra, max);
        // Clan and outfit multipliers apply only to the passive and crouch recovery.
        recovery *= KageClanRuntimeSystem.getChakraRegenMultiplier(player);
        recovery *= StoryOutfitBonuses.increaseMultiplier(
                player, StoryOutfitSets.SetBonus.CHAKRA_REGEN);
        // Saturation recovery is added after the clan and outfit multipliers, so they do not scale
        // it.
        if (player instanceof ServerPlayerEntity) {
            recovery += ChakraSaturationSystem.consumeTickAndGetRecovery(
                    (ServerPlayerEntity) player, max);
        }
        // The amount actually restored can be smaller than requested; the sync test below uses
        // that amount.
        double actualRecovery = JutsuCombatService.restoreRawChakra(
                player, recovery, max, "chakra recovery", false);
        double restoredChakra = currentChakra + actualRecovery;
        // Sync every ten ticks, or sooner when the whole-number value changes or the pool fills.
        if (actualRecovery > 0.0001 && (player.field_70173_aa % 10 == 0
                || Math.floor(currentChakra) != Math.floor(restoredChakra)
                || restoredChakra >= max)) {
            JutsuCombatService.syncRawChakra(player, "chakra recovery sync");
        }
    }

    private static double updatePassiveRegen(PlayerEntity player, CompoundNBT data,
                                            double currentChakra, double max) {
        // The counter is read before the full-pool check, so a malformed stored value throws even
        // when Chakra is full.
        int ticks = readOptionalTickCounter(data, CHAKRA_PASSIVE_REGEN_TICKS_KEY,
                PASSIVE_REGEN_PERIOD_TICKS, "chakra passive regen counter");

        // At full Chakra the counter is removed, so regen starts a fresh period after Chakra is
        // spent.
        if (currentChakra >= max) {
            data.func_82580_o(CHAKRA_PASSIVE_REGEN_TICKS_KEY);
            return 0.0;
        }

        ticks++;
        double recovery = 0.0;
        // Stored values are at most 139, so after the increment ticks peaks at 140; a grant then
        // resets it to 0.
        if (ticks >= PASSIVE_REGEN_PERIOD_TICKS) {
            recovery = max * PASSIVE_REGEN_FRACTION;
            ticks -= PASSIVE_REGEN_PERIOD_TICKS;
        }
        data.func_74768_a(CHAKRA_PASSIVE_REGEN_TICKS_KEY, ticks);
        return recovery;
    }

    private static double updateCrouchCharge(PlayerEntity player, CompoundNBT data,
                                            double currentChakra, double max) {
        // Charging is suspended while chakra charge is blocked or a creative player is flying.
        if (CombatControlStatusSystem.isChakraChargeBlocked(player)
                || shouldBlockChakraChargeForCreativeFlight(
                player.func_184812_l_(), player.field_71075_bZ.field_75100_b)) {
            data.func_82580_o(CHAKRA_CHARGE_TICKS_KEY);
            return 0.0;
        }

        int ticks = readOptionalTickCounter(data, CHAKRA_CHARGE_TICKS_KEY,
                CHARGE_REGEN_PERIOD_TICKS, "chakra charge counter");

        // The counter resets when func_225608_bj_ is false or Chakra is full, so charge progress
        // never carries across breaks.
        if (!player.func_225608_bj_() || currentChakra >= max) {
            data.func_82580_o(CHAKRA_CHARGE_TICKS_KEY);
            return 0.0;
        }

        ticks++;
        double recovery = 0.0;
        if (ticks >= CHARGE_REGEN_PERIOD_TICKS) {
            recovery = max * getChargeRegenFraction(player);
            ticks -= CHARGE_REGEN_PERIOD_TICKS;
        }
        data.func_74768_a(CHAKRA_CHARGE_TICKS_KEY, ticks);
        // Particles are requested on every active charge tick; spawnChakraChargeParticles thins
        // them out.
        spawnChakraChargeParticles(player);
        return recovery;
    }

    /** Charging is blocked only while a creative player is flying. */
    static boolean shouldBlockChakraChargeForCreativeFlight(boolean creative,
                                                            boolean flying) {
        // Either condition alone, creative mode or flying, does not block charging.
        return creative && flying;
    }

    private static double getChargeRegenFraction(PlayerEntity player) {
        double chakraStat = ShinobiBuildSystem.getEffectiveStat(player, "chakra");
        // Dividing by 100 turns the percentage into a fraction: a stat of 15 gives (2 + 1) / 100 =
        // 0.03.
        return (BASE_CHARGE_REGEN_PERCENT
                + chakraStat / CHAKRA_STAT_CHARGE_PERCENT_DIVISOR) / 100.0;
    }

    private static void spawnChakraChargeParticles(PlayerEntity player) {
        // Bursts are sent only on server worlds and only when field_70173_aa is a multiple of 3.
        if (!(player.field_70170_p instanceof ServerWorld) || player.field_70173_aa % 3 != 0) {
            return;
        }

        ServerWorld serverWorld = (ServerWorld) player.field_70170_p;
        ChakraColor color = ChakraColorService.getEffectiveColor(player);
        // Every second burst, when field_70173_aa is also a multiple of 6, is marked inner.
        boolean inner = player.field_70173_aa % 6 == 0;
        double scale = AkimichiJutsuSystem.getSizeMultiplier(player);
        int variant = JutsuVisualBurstNetwork.encodeChakraChargeVariant(color, inner);
        // The seed combines func_145782_y with field_70173_aa, so it differs between players and
        // between ticks.
        JutsuVisualBurstNetwork.send(serverWorld, 38,
                player.func_213303_ch(), new Vector3d(0.0D, 1.0D, 0.0D),
                (float) scale,
                variant,
                player.func_145782_y() * 31 + player.field_70173_aa,
                64.0D);
    }

    /**
     * Reads a tick counter: a missing key counts as 0, and a stored value must be
     * a whole number in 0..periodTicks-1.
     */
    private static int readOptionalTickCounter(CompoundNBT data, String key,
                                              int periodTicks, String label) {
        // A missing key is treated as a fresh counter at 0.
        if (!data.func_74764_b(key)) {
            return 0;
        }
        long stored = readRequiredWholeTick(data, key, label);
        // Example: with a 140-tick period a stored 140 throws, because the counter should have
        // been reduced when the grant fired.
        if (stored < 0L || stored >= periodTicks) {
            throw new IllegalStateException(label + " must be in range 0.."
                    + (periodTicks - 1) + ": " + stored + ".");
        }
        return (int) stored;
    }

    /** Requires a numeric tag holding a finite whole value within long range. */
    private static long readRequiredWholeTick(CompoundNBT data, String key,
                                              String label) {
        // A non-numeric tag under the key throws instead of being read as 0.
        if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(label + " must be numeric.");
        }
        double stored = data.func_74769_h(key);
        // Values such as 12.5, NaN or infinity are rejected before the long read.
        if (!Double.isFinite(stored) || Math.floor(stored) != stored
                || stored < Long.MIN_VALUE || stored > Long.MAX_VALUE) {
            throw new IllegalStateException(label
                    + " must be a whole tick in long range: " + stored + ".");
        }
        // The value is read as a long only after it has passed the whole-number and range checks.
        return data.func_74763_f(key);
    }

    /**
     * A null source, or a null damage type, is never jutsu damage.
     */
    private static boolean isJutsuDamage(DamageSource source) {
        if (source == null) {
            return false;
        }
        String type = source.func_76355_l();
        return type != null && type.startsWith("iceeramen_");
    }

}
