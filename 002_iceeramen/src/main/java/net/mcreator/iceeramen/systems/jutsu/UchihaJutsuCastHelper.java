/*
 * Implements the Uchiha eye toggles and the Itachi and Sasuke genjutsu casts, along with the
 * eye-state predicates, stat-scaled numbers and target filter they share. Each public cast method
 * validates its JutsuCastContext against one requirement id, checks eye state, spends chakra, runs
 * a private perform step and sets the cooldown, reporting failures to the caster through send. Eye
 * state is kept in DojutsuStateSystem; the toggles turn every other dojutsu off before activating
 * the chosen one. Ranges, damage, stun and invisibility scale with the caster's genjutsu attack
 * stat, while passive bonuses scale with base Sharingan mastery levels 0 to 5.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Locale;

import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamCombatPolicy;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.ModeMasterySystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.progression.UchihaKakashiObitoCombo;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

/**
 * Stateless holder: every member is static and the constructor is private, so all state read or
 * changed here belongs to the systems it calls.
 */
public final class UchihaJutsuCastHelper {
	/**
	 * Plain ids are requirement ids checked through JutsuCastContext and DojutsuStateSystem, while
	 * ids with the iceeramen: prefix are unlock ids passed to ShinobiUnlockService. The three
	 * BASE_SHARINGAN requirement ids all switch the same base Sharingan state in the toggle below.
	 */
	public static final String BASE_SHARINGAN_REQUIREMENT_ID = "base_sharingan";
	public static final String BASE_SHARINGAN_ITACHI_REQUIREMENT_ID = "base_sharingan_itachi";
	public static final String BASE_SHARINGAN_OBITO_REQUIREMENT_ID = "base_sharingan_obito";
	public static final String BASE_SHARINGAN_UNLOCK_ID = "iceeramen:base_sharingan_unlock";
	public static final String SASUKE_MANGEKYO_REQUIREMENT_ID = "sasuke_ms";
	public static final String ITACHI_MANGEKYO_REQUIREMENT_ID = "itachi_ms";
	public static final String ETERNAL_MANGEKYO_REQUIREMENT_ID = "eternal_mangekyo_sharingan";
	public static final String ITACHI_CROW_GENJUTSU_REQUIREMENT_ID = "uchiha_itachi_crow_genjutsu";
	public static final String ITACHI_SHARINGAN_COERCION_REQUIREMENT_ID = "itachi_sharingan_coercion";
	public static final String ITACHI_CROW_CLONE_REQUIREMENT_ID = "itachi_crow_clone";
	public static final String ITACHI_CROW_SUBSTITUTION_REQUIREMENT_ID = "itachi_crow_substitution";
	public static final String ITACHI_SHARINGAN_COERCION_UNLOCK_ID = "iceeramen:itachi_sharingan_coercion_unlock";
	public static final String ITACHI_CROW_CLONE_UNLOCK_ID = "iceeramen:itachi_crow_clone_unlock";
	public static final String ITACHI_CROW_SUBSTITUTION_UNLOCK_ID = "iceeramen:itachi_crow_substitution_unlock";
	public static final String SASUKE_GENJUTSU_REQUIREMENT_ID = "uchiha_sasuke_genjutsu";
	public static final String SHACKLING_STAKES_REQUIREMENT_ID = "itachi_shackling_stakes";
	public static final String TSUKUYOMI_REQUIREMENT_ID = "itachi_tsukuyomi";
	public static final String TSUKUYOMI_UNLOCK_ID = "iceeramen:itachi_tsukuyomi_unlock";
	public static final String CROW_GENJUTSU_SELECTED_MOVE = "Crow Genjutsu";
	public static final String SHARINGAN_COERCION_SELECTED_MOVE = "Sharingan Coercion";
	public static final String CROW_CLONE_SELECTED_MOVE = "Crow Clone";
	public static final String SASUKE_GENJUTSU_SELECTED_MOVE = "Sharingan Genjutsu";
	public static final String SHACKLING_STAKES_SELECTED_MOVE = "Shackling Stakes";
	public static final String TSUKUYOMI_SELECTED_MOVE = "Tsukuyomi";
	/**
	 * Durations are in game ticks at 20 per second, so 28 * 20 is a 28 second cooldown. Each
	 * LEVEL_0 and LEVEL_5 pair gives the endpoints that scaleByMastery interpolates between for
	 * mastery levels 0 through 5.
	 */
	public static final double SHARINGAN_ACTIVATION_COST = 0;
	public static final int SHARINGAN_COOLDOWN_TICKS = 80;
	public static final double SHARINGAN_SPEED_LEVEL_0 = 0.12D;
	public static final double SHARINGAN_SPEED_LEVEL_5 = 0.24D;
	public static final double SHARINGAN_M1_DAMAGE_LEVEL_0 = 0.08D;
	public static final double SHARINGAN_M1_DAMAGE_LEVEL_5 = 0.18D;
	public static final double DOJUTSU_DODGE_LEVEL_0 = 0.05D;
	public static final double DOJUTSU_DODGE_LEVEL_5 = 0.10D;
	/**
	 * Each MIN, plain and MAX triple is fed to scaleByGenjutsuStat as the values at genjutsu stat
	 * -20, 0 and 60. For Crow Genjutsu the minimum equals the base of 40 ticks, so a negative stat
	 * never shortens the stealth below two seconds.
	 */
	public static final double CROW_GENJUTSU_COST = 100.0D;
	public static final int CROW_GENJUTSU_COOLDOWN_TICKS = 28 * 20;
	public static final int CROW_GENJUTSU_NPC_COOLDOWN_TICKS = 14 * 20;
	public static final int CROW_GENJUTSU_INVISIBILITY_TICKS = 2 * 20;
	public static final int CROW_GENJUTSU_MIN_INVISIBILITY_TICKS = 2 * 20;
	public static final int CROW_GENJUTSU_MAX_INVISIBILITY_TICKS = 6 * 20;
	public static final double SHARINGAN_COERCION_COST = 100.0D;
	public static final int SHARINGAN_COERCION_COOLDOWN_TICKS = 19 * 20;
	/**
	 * Coercion has a fixed 16 block range with no stat scaling. Its lock assist grows with the
	 * stat up to 0.28, and its hitbox scale of 2 is passed to AimedTargetingSupport.
	 */
	public static final double SHARINGAN_COERCION_RANGE = 16.0D;
	public static final double SHARINGAN_COERCION_MAX_LOCK_ASSIST = 0.28D;
	public static final double SHARINGAN_COERCION_HITBOX_SCALE = 2.0D;
	public static final double CROW_CLONE_COST = 70.0D;
	public static final int CROW_CLONE_COOLDOWN_TICKS = 22 * 20;
	public static final double SASUKE_GENJUTSU_COST = 110.0D;
	public static final int SASUKE_GENJUTSU_COOLDOWN_TICKS = 40 * 20;
	public static final int SASUKE_GENJUTSU_NPC_COOLDOWN_TICKS = 20 * 20;
	public static final double SASUKE_GENJUTSU_RANGE = 20.0D;
	public static final double SASUKE_GENJUTSU_MIN_RANGE = 18.0D;
	public static final double SASUKE_GENJUTSU_MAX_RANGE = 24.0D;
	public static final float SASUKE_GENJUTSU_DAMAGE = 16.0F;
	public static final float SASUKE_GENJUTSU_MIN_DAMAGE = 13.0F;
	public static final float SASUKE_GENJUTSU_MAX_DAMAGE = 24.0F;
	public static final int SASUKE_GENJUTSU_STUN_TICKS = 3 * 20;
	public static final int SASUKE_GENJUTSU_MIN_STUN_TICKS = 48;
	public static final int SASUKE_GENJUTSU_MAX_STUN_TICKS = 88;
	/**
	 * Evaluates once at class load to 141 ticks.
	 */
	public static final int SASUKE_GENJUTSU_MAX_EFFECT_TICKS = (int) Math.ceil(140.8D);
	public static final double SASUKE_GENJUTSU_MAX_LOCK_ASSIST = 0.28D;
	public static final double SASUKE_GENJUTSU_HITBOX_SCALE = 4.0D;
	/**
	 * castShacklingStakes charges SHACKLING_STAKES_COST and sets SHACKLING_STAKES_COOLDOWN_TICKS
	 * directly instead of reading the requirement's values. MAX_LIFE_TICKS is 1000 ticks, or 50
	 * seconds, after which the server removes a stakes projectile.
	 */
	public static final double SHACKLING_STAKES_COST = 200.0D;
	public static final int SHACKLING_STAKES_COOLDOWN_TICKS = 38 * 20;
	public static final double SHACKLING_STAKES_RANGE = 20.0D;
	public static final double SHACKLING_STAKES_MIN_RANGE = 18.0D;
	public static final double SHACKLING_STAKES_MAX_RANGE = 24.0D;
	public static final double SHACKLING_STAKES_MAX_LOCK_ASSIST = 0.28D;
	public static final double SHACKLING_STAKES_TARGET_HITBOX_SCALE = 2.0D;
	public static final int SHACKLING_STAKES_MAX_LIFE_TICKS = 1000;
	/**
	 * The 1800 tick Tsukuyomi cooldown is applied through setModernCooldownFixed once the field
	 * starts, while the chakra charged is read from the requirement inside the start callback.
	 */
	public static final double TSUKUYOMI_COST = 250.0D;
	public static final int TSUKUYOMI_JP_COST = 8;
	public static final int TSUKUYOMI_COOLDOWN_TICKS = 90 * 20;
	/**
	 * Hitbox scale used by the shorter findLineOfSightTarget overloads when the caller gives none.
	 */
	private static final double DEFAULT_TARGETING_HITBOX_SCALE = 1.0D;

	private UchihaJutsuCastHelper() {
	}

	/**
	 * Unlike the Mangekyo toggles, this accepts any of the five base Sharingan requirement ids.
	 * requireSharinganContext throws IllegalStateException for anything else.
	 */
	public static boolean toggleSharingan(JutsuCastContext context) {
		JutsuCastContext castContext = requireSharinganContext(context);
		return applySharinganToggle(castContext);
	}

	/**
	 * Each Mangekyo toggle differs only in the requirement id handed to JutsuCastContext.require;
	 * applyMangekyoToggle then switches that exact id on or off.
	 */
	public static boolean toggleSasukeMangekyo(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Sasuke Mangekyo Sharingan cast",
				SASUKE_MANGEKYO_REQUIREMENT_ID);
		return applyMangekyoToggle(castContext);
	}

	public static boolean toggleItachiMangekyo(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Itachi Mangekyo Sharingan cast",
				ITACHI_MANGEKYO_REQUIREMENT_ID);
		return applyMangekyoToggle(castContext);
	}

	public static boolean toggleObitoMangekyo(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Obito Mangekyo Sharingan cast",
				"uchiha_obito_mangekyo");
		return applyMangekyoToggle(castContext);
	}

	public static boolean toggleKakashiMangekyo(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Kakashi Mangekyo Sharingan cast",
				"uchiha_kakashi_mangekyo");
		return applyMangekyoToggle(castContext);
	}

	public static boolean toggleKakashiObitoCombo(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Kakashi/Obito Combo cast",
				"uchiha_kakashi_obito_mangekyo");
		ServerPlayerEntity player = castContext.getPlayer();
		// While the combo is active it can always be switched off. Switching it on needs
		// UchihaKakashiObitoCombo.ownsBoth. The message is sent here and the context's generic
		// failure message is suppressed, so the player sees a single explanation.
		if (!isKakashiObitoComboActive(player) && !UchihaKakashiObitoCombo.ownsBoth(player)) {
			castContext.suppressFailureMessage();
			send(player, "Kakashi/Obito Combo needs both the Kakashi and Obito Mangekyo awakened.");
			return false;
		}
		return applyMangekyoToggle(castContext);
	}

	public static boolean toggleEternalMangekyo(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Eternal Mangekyo Sharingan cast",
				ETERNAL_MANGEKYO_REQUIREMENT_ID);
		return applyMangekyoToggle(castContext);
	}

	public static boolean castCrowGenjutsu(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Crow Genjutsu cast",
				ITACHI_CROW_GENJUTSU_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// While the caster is held by Shackling Stakes or fully stunned, the cast fails with no
		// message and before any chakra is spent.
		if (ShacklingStakesStatusSystem.isActive(player) || CombatControlStatusSystem.isFullyStunned(player)) {
			return false;
		}
		// Cost and cooldown both come from the requirement. The cooldown is set only after the
		// effect has run, so a failed payment leaves the jutsu ready.
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			send(player, "Not enough chakra.");
			return false;
		}
		performCrowGenjutsu(player);
		castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
		return true;
	}

	public static boolean castSharinganCoercion(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Sharingan Coercion cast",
				ITACHI_SHARINGAN_COERCION_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// The expansion eye check passes with base Sharingan, Itachi Mangekyo, or Eternal Mangekyo
		// plus the Itachi unlock. JutsuCopyAuthority.grants lets a copier cast without any of
		// those eyes.
		if (!isItachiExpansionEyeActive(player)
				&& !JutsuCopyAuthority.grants(player, ITACHI_SHARINGAN_COERCION_REQUIREMENT_ID)) {
			castContext.suppressFailureMessage();
			send(player, "Activate your Sharingan or Itachi Mangekyo Sharingan first.");
			return false;
		}
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			send(player, "Not enough chakra.");
			return false;
		}
		// A miss still counts as a cast: chakra is spent, the cooldown starts and true is
		// returned, with the equip sound and a notice so the player knows nothing was hit.
		boolean hit = performSharinganCoercion(player);
		castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
		if (!hit) {
			JutsuSoundHelper.playSharinganEquip(player);
			send(player, "No eligible target in your Sharingan's line of sight.");
		}
		return true;
	}

	public static boolean castCrowClone(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Crow Clone cast",
				ITACHI_CROW_CLONE_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!isItachiExpansionEyeActive(player)
				&& !JutsuCopyAuthority.grants(player, ITACHI_CROW_CLONE_REQUIREMENT_ID)) {
			castContext.suppressFailureMessage();
			send(player, "Activate your Sharingan or Itachi Mangekyo Sharingan first.");
			return false;
		}
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			send(player, "Not enough chakra.");
			return false;
		}
		// Chakra is paid before the spawn attempt. If CrowCloneEntity.spawn returns null, the cast
		// returns false without setting the cooldown.
		CrowCloneEntity clone = CrowCloneEntity.spawn(player);
		if (clone == null) {
			send(player, "Crow Clone could not find room to appear.");
			return false;
		}
		// Concealment is tied to this clone instance, so it can only begin after a successful
		// spawn.
		CrowCloneConcealmentSystem.begin(player, clone);
		castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
		return true;
	}

	public static boolean castShacklingStakes(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Shackling Stakes cast",
				SHACKLING_STAKES_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// Any Sharingan or Mangekyo counts here, and unlike the Itachi casts there is no
		// JutsuCopyAuthority bypass.
		if (!isSharinganActive(player)) {
			castContext.suppressFailureMessage();
			send(player, "Activate your Sharingan or Mangekyo Sharingan first.");
			return false;
		}
		if (!castContext.spendChakra(SHACKLING_STAKES_COST)) {
			send(player, "Not enough chakra.");
			return false;
		}
		// As with Coercion, a miss or a refused start still charges 200 chakra, sets the 760 tick
		// cooldown and returns true.
		boolean hit = performShacklingStakes(player);
		castContext.setCooldown(SHACKLING_STAKES_COOLDOWN_TICKS);
		if (!hit) {
			JutsuSoundHelper.playSharinganEquip(player);
			send(player, "No eligible target in your Sharingan's line of sight.");
		}
		return true;
	}

	public static boolean castTsukuyomi(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Tsukuyomi cast", TSUKUYOMI_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// Only an active Eternal Mangekyo, or a copy grant for the Tsukuyomi id, allows the cast.
		if (!isEternalMangekyoActive(player) && !JutsuCopyAuthority.grants(player, TSUKUYOMI_REQUIREMENT_ID)) {
			castContext.suppressFailureMessage();
			send(player, "Activate your Eternal Mangekyo Sharingan first.");
			return false;
		}
		// Chakra is not spent in this method; the spend is handed to startField as a callback, and
		// its failure is one of the results mapped to a message below.
		TsukuyomiFieldSystem.StartResult result = TsukuyomiFieldSystem.startField(player,
				() -> castContext.spendChakra(castContext.getRequirement().getChakraCost()));
		if (result != TsukuyomiFieldSystem.StartResult.STARTED) {
			// If the failure was already explained elsewhere, no second message is sent. Either
			// way the context is told to suppress its own generic message.
			boolean failureAlreadyExplained = castContext.shouldSuppressFailureMessage();
			castContext.suppressFailureMessage();
			if (!failureAlreadyExplained) {
				switch (result) {
					case NO_LOOK_TARGET ->
							send(player, "Look at loaded ground within 32 blocks to cast Tsukuyomi.");
					case UNSAFE_TARGET_AREA ->
							send(player, "Tsukuyomi needs a clear, loaded area at the targeted ground.");
					case ALREADY_ACTIVE -> send(player, "Your Tsukuyomi field is already active.");
					case PAYMENT_FAILED -> send(player, "Not enough chakra.");
					default -> send(player, "Tsukuyomi cannot be cast right now.");
				}
			}
			return false;
		}
		// The fixed cooldown variant is used with the 1800 tick constant rather than the
		// requirement's cooldown.
		JutsuCombatService.setModernCooldownFixed(player, castContext.getSlot(), castContext.getRequirement(),
				TSUKUYOMI_COOLDOWN_TICKS);
		return true;
	}

	/**
	 * For a stakes projectile: on the server, a projectile whose owner is no longer live is left
	 * alone here. Otherwise gravity is turned off and pickup is disallowed, and on the server the
	 * projectile is removed through removeHuntAware once it has existed 1000 ticks.
	 */
	public static void tickShacklingStakesProjectile(ShacklingStakesProjectiles.ShacklingStakesProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null) return;
		if (!projectile.field_70170_p.field_72995_K
				&& JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
			return;
		}
		// Gravity and pickup are reapplied on every call, so the projectile keeps a straight
		// flight and can never be collected like an arrow.
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		if (!projectile.field_70170_p.field_72995_K
				&& projectile.field_70173_aa >= SHACKLING_STAKES_MAX_LIFE_TICKS) {
			projectile.removeHuntAware();
		}
	}

	/**
	 * This method makes no active-eye check. A miss still spends chakra, sets the cooldown and
	 * returns true.
	 */
	public static boolean castSasukeGenjutsu(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Sasuke Genjutsu cast",
				SASUKE_GENJUTSU_REQUIREMENT_ID);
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
	 * Five ids count as base Sharingan. A null id matches none, because equals is called on the
	 * constants rather than on the argument.
	 */
	public static boolean isBaseSharinganRequirement(String requirementId) {
		return BASE_SHARINGAN_REQUIREMENT_ID.equals(requirementId)
				|| BASE_SHARINGAN_ITACHI_REQUIREMENT_ID.equals(requirementId)
				|| BASE_SHARINGAN_OBITO_REQUIREMENT_ID.equals(requirementId)
				|| "uchiha_obito_sharingan".equals(requirementId)
				|| "uchiha_kakashi_sharingan".equals(requirementId);
	}

	public static boolean isSasukeMangekyoRequirement(String requirementId) {
		return SASUKE_MANGEKYO_REQUIREMENT_ID.equals(requirementId);
	}

	public static boolean isItachiMangekyoRequirement(String requirementId) {
		return ITACHI_MANGEKYO_REQUIREMENT_ID.equals(requirementId);
	}

	public static boolean isObitoMangekyoRequirement(String requirementId) {
		return "uchiha_obito_mangekyo".equals(requirementId);
	}

	public static boolean isKakashiMangekyoRequirement(String requirementId) {
		return "uchiha_kakashi_mangekyo".equals(requirementId);
	}

	public static boolean isKakashiObitoComboRequirement(String requirementId) {
		return "uchiha_kakashi_obito_mangekyo".equals(requirementId);
	}

	public static boolean isEternalMangekyoRequirement(String requirementId) {
		return ETERNAL_MANGEKYO_REQUIREMENT_ID.equals(requirementId);
	}

	/**
	 * True for the six Mangekyo ids, including the Kakashi/Obito combo and the Eternal Mangekyo.
	 */
	public static boolean isMangekyoRequirement(String requirementId) {
		return isSasukeMangekyoRequirement(requirementId)
				|| isItachiMangekyoRequirement(requirementId)
				|| isObitoMangekyoRequirement(requirementId)
				|| isKakashiMangekyoRequirement(requirementId)
				|| isKakashiObitoComboRequirement(requirementId)
				|| isEternalMangekyoRequirement(requirementId);
	}

	public static boolean isCrowGenjutsuRequirement(String requirementId) {
		return ITACHI_CROW_GENJUTSU_REQUIREMENT_ID.equals(requirementId);
	}

	/**
	 * Any Mangekyo counts as an active Sharingan, so the Sharingan passives keep applying while a
	 * Mangekyo replaces the base eye.
	 */
	public static boolean isSharinganActive(Entity entity) {
		return DojutsuStateSystem.isDojutsuActive(entity, BASE_SHARINGAN_REQUIREMENT_ID) || isMangekyoActive(entity);
	}

	public static boolean isItachiExpansionEyeActive(Entity entity) {
		return DojutsuStateSystem.isDojutsuActive(entity, BASE_SHARINGAN_REQUIREMENT_ID)
				|| isItachiMangekyoOrEmsActive(entity);
	}

	public static boolean isSasukeMangekyoActive(Entity entity) {
		return DojutsuStateSystem.isDojutsuActive(entity, SASUKE_MANGEKYO_REQUIREMENT_ID);
	}

	public static boolean isItachiMangekyoActive(Entity entity) {
		return DojutsuStateSystem.isDojutsuActive(entity, ITACHI_MANGEKYO_REQUIREMENT_ID);
	}

	public static boolean isObitoMangekyoActive(Entity entity) {
		return DojutsuStateSystem.isDojutsuActive(entity, "uchiha_obito_mangekyo");
	}

	public static boolean isKakashiMangekyoActive(Entity entity) {
		return DojutsuStateSystem.isDojutsuActive(entity, "uchiha_kakashi_mangekyo");
	}

	public static boolean isKakashiObitoComboActive(Entity entity) {
		return DojutsuStateSystem.isDojutsuActive(entity, "uchiha_kakashi_obito_mangekyo");
	}

	public static boolean isEternalMangekyoActive(Entity entity) {
		return DojutsuStateSystem.isDojutsuActive(entity, ETERNAL_MANGEKYO_REQUIREMENT_ID);
	}

	/**
	 * The Eternal Mangekyo counts for a lineage only together with that branch's unlock; for
	 * example, EMS plus iceeramen:uchiha_obito_branch passes the Obito check but not the Kakashi
	 * one. The combo eye passes both the Obito and the Kakashi checks.
	 */
	public static boolean isObitoMangekyoOrEmsActive(Entity entity) {
		return isObitoMangekyoActive(entity)
				|| isKakashiObitoComboActive(entity)
				|| (isEternalMangekyoActive(entity)
				&& ShinobiUnlockService.hasUnlock(entity, "iceeramen:uchiha_obito_branch"));
	}

	public static boolean isKakashiMangekyoOrEmsActive(Entity entity) {
		return isKakashiMangekyoActive(entity)
				|| isKakashiObitoComboActive(entity)
				|| (isEternalMangekyoActive(entity)
				&& ShinobiUnlockService.hasUnlock(entity, "iceeramen:uchiha_kakashi_branch"));
	}

	/**
	 * Sasuke and Itachi have no combo eye, so only their own Mangekyo, or EMS with their unlock,
	 * counts.
	 */
	public static boolean isSasukeMangekyoOrEmsActive(Entity entity) {
		return isSasukeMangekyoActive(entity)
				|| (isEternalMangekyoActive(entity)
				&& ShinobiUnlockService.hasUnlock(entity, "iceeramen:sasuke_uchiha"));
	}

	public static boolean isItachiMangekyoOrEmsActive(Entity entity) {
		return isItachiMangekyoActive(entity)
				|| (isEternalMangekyoActive(entity)
				&& ShinobiUnlockService.hasUnlock(entity, "iceeramen:itachi_uchiha"));
	}

	public static boolean isMangekyoActive(Entity entity) {
		return isSasukeMangekyoActive(entity)
				|| isItachiMangekyoActive(entity)
				|| isObitoMangekyoActive(entity)
				|| isKakashiMangekyoActive(entity)
				|| isKakashiObitoComboActive(entity)
				|| isEternalMangekyoActive(entity);
	}

	/**
	 * Mastery is always read from the base Sharingan id, whichever eye is active. At level 3 the
	 * bonus is 0.12 + 0.12 * 0.6 = 0.192, and any level above 5 gives 0.24.
	 */
	public static double getSharinganSpeedBonus(Entity entity) {
		if (!isSharinganActive(entity)) return 0.0;
		return scaleByMastery(
				ModeMasterySystem.getLevel(entity, BASE_SHARINGAN_REQUIREMENT_ID),
				SHARINGAN_SPEED_LEVEL_0,
				SHARINGAN_SPEED_LEVEL_5);
	}

	/**
	 * Same scaling as speed: level 0 gives 0.08 and level 3 gives 0.08 + 0.10 * 0.6 = 0.14.
	 */
	public static double getSharinganM1DamageBonus(Entity entity) {
		if (!isSharinganActive(entity)) return 0.0;
		return scaleByMastery(
				ModeMasterySystem.getLevel(entity, BASE_SHARINGAN_REQUIREMENT_ID),
				SHARINGAN_M1_DAMAGE_LEVEL_0,
				SHARINGAN_M1_DAMAGE_LEVEL_5);
	}

	/**
	 * Returns 0 for null or empty input and for every dojutsu other than the Sharingan family and
	 * byakugan. Sharingan and Mangekyo ids read base Sharingan mastery, so level 2 gives 0.05 +
	 * 0.05 * 0.4 = 0.07.
	 */
	public static double getDojutsuDodgeChance(Entity entity, String requirementId) {
		if (entity == null || requirementId == null || requirementId.isEmpty()) return 0.0;
		if (isBaseSharinganRequirement(requirementId) || isMangekyoRequirement(requirementId)) {
			requirementId = BASE_SHARINGAN_REQUIREMENT_ID; // Mangekyo lineage keeps only the Sharingan dodge base.
		}
		if (!BASE_SHARINGAN_REQUIREMENT_ID.equals(requirementId) && !"byakugan".equals(requirementId)) return 0.0;
		int level = ModeMasterySystem.getLevel(entity, requirementId);
		return scaleByMastery(level, DOJUTSU_DODGE_LEVEL_0, DOJUTSU_DODGE_LEVEL_5);
	}

	/**
	 * A genjutsu stat of 30 gives 20 + 4 * 0.5 = 22, a stat of -10 gives 20 - 2 * 0.5 = 19, and
	 * any stat at or above 60 gives 24.
	 */
	public static double getSasukeGenjutsuRange(Entity entity) {
		return getSasukeGenjutsuRangeForStat(getEffectiveGenjutsu(entity));
	}

	public static double getSasukeGenjutsuRangeForStat(double genjutsuStat) {
		return scaleByGenjutsuStat(genjutsuStat, SASUKE_GENJUTSU_MIN_RANGE, SASUKE_GENJUTSU_RANGE, SASUKE_GENJUTSU_MAX_RANGE);
	}

	/**
	 * Uses the same 18, 20 and 24 values as Sasuke Genjutsu, so the two ranges are equal for any
	 * stat.
	 */
	public static double getShacklingStakesRange(Entity entity) {
		return getShacklingStakesRangeForStat(getEffectiveGenjutsu(entity));
	}

	public static double getShacklingStakesRangeForStat(double genjutsuStat) {
		return scaleByGenjutsuStat(genjutsuStat, SHACKLING_STAKES_MIN_RANGE, SHACKLING_STAKES_RANGE, SHACKLING_STAKES_MAX_RANGE);
	}

	/**
	 * Stat 30 yields 16 + 8 * 0.5 = 20, and stat -20 or lower yields 13. The float cast narrows
	 * the double result.
	 */
	public static float getSasukeGenjutsuDamage(Entity entity) {
		return (float) getSasukeGenjutsuDamageForStat(getEffectiveGenjutsu(entity));
	}

	public static double getSasukeGenjutsuDamageForStat(double genjutsuStat) {
		return scaleByGenjutsuStat(genjutsuStat, SASUKE_GENJUTSU_MIN_DAMAGE, SASUKE_GENJUTSU_DAMAGE, SASUKE_GENJUTSU_MAX_DAMAGE);
	}

	public static int getSasukeGenjutsuStunTicks(Entity entity) {
		return getSasukeGenjutsuStunTicksForStat(getEffectiveGenjutsu(entity));
	}

	/**
	 * Rounded to whole ticks and kept at 1 or more. Stat 30 gives 60 + 28 * 0.5 = 74 ticks, and
	 * stat -20 gives 48.
	 */
	public static int getSasukeGenjutsuStunTicksForStat(double genjutsuStat) {
		return Math.max(1, (int) Math.round(scaleByGenjutsuStat(
				genjutsuStat,
				SASUKE_GENJUTSU_MIN_STUN_TICKS,
				SASUKE_GENJUTSU_STUN_TICKS,
				SASUKE_GENJUTSU_MAX_STUN_TICKS
		)));
	}

	public static int getCrowGenjutsuInvisibilityTicks(Entity entity) {
		return getCrowGenjutsuInvisibilityTicksForStat(getEffectiveGenjutsu(entity));
	}

	/**
	 * Stat 30 gives 40 + 80 * 0.5 = 80 ticks and stat 60 gives 120. Any negative stat stays at 40,
	 * because the minimum and the base are equal.
	 */
	public static int getCrowGenjutsuInvisibilityTicksForStat(double genjutsuStat) {
		return Math.max(1, (int) Math.round(scaleByGenjutsuStat(
				genjutsuStat,
				CROW_GENJUTSU_MIN_INVISIBILITY_TICKS,
				CROW_GENJUTSU_INVISIBILITY_TICKS,
				CROW_GENJUTSU_MAX_INVISIBILITY_TICKS
		)));
	}

	/**
	 * Builds tooltip text for the level passed in, not for the entity's current level. Only the
	 * exact base_sharingan id or a Mangekyo id gets the Sharingan line; for example, level 3 reads
	 * Speed +19.2% M1 +14% Dodge 8%. Byakugan shows a fixed 30% bare-hand M1 with scaled dodge,
	 * and any other id gets an empty string.
	 */
	public static String getDojutsuMasteryBonusText(Entity entity, String requirementId, int level) {
		if (BASE_SHARINGAN_REQUIREMENT_ID.equals(requirementId) || isMangekyoRequirement(requirementId)) {
			return "Speed +" + percent(scaleByMastery(level, SHARINGAN_SPEED_LEVEL_0, SHARINGAN_SPEED_LEVEL_5))
					+ " M1 +" + percent(scaleByMastery(level, SHARINGAN_M1_DAMAGE_LEVEL_0, SHARINGAN_M1_DAMAGE_LEVEL_5))
					+ " Dodge " + percent(scaleByMastery(level, DOJUTSU_DODGE_LEVEL_0, DOJUTSU_DODGE_LEVEL_5));
		}
		if ("byakugan".equals(requirementId)) {
			return "M1 +" + percent(0.30D) + " (bare hand)"
					+ " Dodge " + percent(scaleByMastery(level, DOJUTSU_DODGE_LEVEL_0, DOJUTSU_DODGE_LEVEL_5));
		}
		return "";
	}

	/**
	 * Grants the shared Uchiha unlock, then the given branch unlock, then the base Sharingan
	 * unlock.
	 */
	public static void grantSharedUchihaUnlocks(ServerPlayerEntity player, String branchUnlockId) {
		grantUnlock(player, "iceeramen:uchiha");
		grantUnlock(player, branchUnlockId);
		grantUnlock(player, BASE_SHARINGAN_UNLOCK_ID);
	}

	/**
	 * Switches the single base Sharingan state, whichever of the five base ids the requirement
	 * carries. Turning the eye off skips canUse, chakra and cooldown. Turning it on checks canUse,
	 * pays, shuts off the other dojutsu, activates, recomputes derived stats, starts the cooldown
	 * and plays the equip sound.
	 */
	private static boolean applySharinganToggle(JutsuCastContext castContext) {
		ServerPlayerEntity player = castContext.getPlayer();
		JutsuRequirement requirement = castContext.getRequirement();
		// Throws instead of failing softly: a client-side or worldless player here breaks the
		// caller's contract.
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException("Sharingan cast requires a server player with a world.");
		}
		if (requirement == null) throw new IllegalStateException("Sharingan cast requires a modern jutsu requirement.");
		if (!isBaseSharinganRequirement(requirement.getId())) {
			throw new IllegalStateException("Sharingan cast received requirement id " + requirement.getId() + ".");
		}

		if (DojutsuStateSystem.isBaseSharinganActive(player)) {
			DojutsuStateSystem.deactivateDojutsu(player, BASE_SHARINGAN_REQUIREMENT_ID, true);
			return true;
		}

		// canUse runs before payment, so a player who may not use the eye keeps their chakra. A
		// failed spend sends the message only when the context has not suppressed failure
		// messages.
		if (!JutsuRequirementHelper.canUse(player, requirement.getId(), true)) return false;
		if (!castContext.spendChakra(requirement.getChakraCost())) {
			if (!castContext.shouldSuppressFailureMessage()) {
				send(player, "Not enough chakra.");
			}
			return false;
		}

		// Other eyes are turned off first so the base Sharingan does not stack with a Mangekyo
		// left on. Derived stats are recomputed after activation so the new eye's bonuses take
		// effect at once.
		DojutsuStateSystem.deactivateAllDojutsuExcept(player, BASE_SHARINGAN_REQUIREMENT_ID, true);
		DojutsuStateSystem.activateDojutsu(player, BASE_SHARINGAN_REQUIREMENT_ID);
		ShinobiBuildSystem.applyDerivedStats(player);
		JutsuCombatService.setModernCooldown(player, castContext.getSlot(), requirement, requirement.getCooldownTicks());
		JutsuSoundHelper.playSharinganEquip(player);
		return true;
	}

	/**
	 * Same flow as the Sharingan toggle, except the exact Mangekyo requirement id is the state
	 * switched, so each Mangekyo is tracked under its own id.
	 */
	private static boolean applyMangekyoToggle(JutsuCastContext castContext) {
		ServerPlayerEntity player = castContext.getPlayer();
		JutsuRequirement requirement = castContext.getRequirement();
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException("Mangekyo Sharingan cast requires a server player with a world.");
		}
		if (requirement == null || !isMangekyoRequirement(requirement.getId())) {
			throw new IllegalStateException("Mangekyo Sharingan cast requires a supported Mangekyo requirement.");
		}

		String requirementId = requirement.getId();
		// An eye that is already active is turned off for free: no canUse check, chakra or
		// cooldown.
		if (DojutsuStateSystem.isDojutsuActive(player, requirementId)) {
			DojutsuStateSystem.deactivateDojutsu(player, requirementId, true);
			return true;
		}

		if (!JutsuRequirementHelper.canUse(player, requirement.getId(), true)) return false;
		if (!castContext.spendChakra(requirement.getChakraCost())) {
			if (!castContext.shouldSuppressFailureMessage()) {
				send(player, "Not enough chakra.");
			}
			return false;
		}

		DojutsuStateSystem.deactivateAllDojutsuExcept(player, requirementId, true);
		DojutsuStateSystem.activateDojutsu(player, requirementId);
		ShinobiBuildSystem.applyDerivedStats(player);
		JutsuCombatService.setModernCooldown(player, castContext.getSlot(), requirement, requirement.getCooldownTicks());
		JutsuSoundHelper.playSharinganEquip(player);
		return true;
	}

	private static JutsuCastContext requireSharinganContext(JutsuCastContext context) {
		// require is called here without an id; the base-id check below then rejects any other
		// requirement with IllegalStateException.
		JutsuCastContext castContext = JutsuCastContext.require(context, "Sharingan cast");
		String requirementId = castContext.getRequirement().getId();
		if (!isBaseSharinganRequirement(requirementId)) {
			throw new IllegalStateException("Sharingan cast received requirement id " + requirementId + ".");
		}
		return castContext;
	}

	private static void performCrowGenjutsu(ServerPlayerEntity player) {
		// Stealth length comes from the caster's genjutsu stat, and the same tick count is passed
		// to the visual packet.
		int invisibilityTicks = getCrowGenjutsuInvisibilityTicks(player);
		// Frees the caster from root, silence and control debuffs, then stealths via the shared StatusController.
		CombatControlStatusSystem.clearRootAndSilence(player);
		clearTrapLikeStatuses(player);
		StatusController.applyStealth(player, invisibilityTicks, 0, ITACHI_CROW_GENJUTSU_REQUIREMENT_ID);
		CrowConcealmentSyncSystem.refresh(player);
		UchihaVisualNetwork.sendCrowGenjutsu(player, invisibilityTicks);
	}

	private static boolean performSasukeGenjutsu(ServerPlayerEntity player) {
		// Range and lock assist scale with the genjutsu stat. The damage applied is the
		// SASUKE_GENJUTSU_DAMAGE constant, and the stun starts from SASUKE_GENJUTSU_STUN_TICKS
		// before GenjutsuContestSystem adjusts it for the caster and target.
		double range = getSasukeGenjutsuRange(player);
		double lockAssist = getSasukeGenjutsuLockAssist(player);
		LivingEntity target = findLineOfSightTarget(player, range, lockAssist, SASUKE_GENJUTSU_HITBOX_SCALE);
		if (target == null) {
			spawnGenjutsuMissParticles(player);
			return false;
		}

		float damage = SASUKE_GENJUTSU_DAMAGE;
		int stunTicks = GenjutsuContestSystem.scaleDuration(player, target, SASUKE_GENJUTSU_STUN_TICKS);
		// The Wood Clone interception is tried only when root and silence would land before the
		// Wood Clone; otherwise NOT_APPLICABLE is used.
		YamatoWoodClonePassiveSystem.HardControlInterception interception =
				CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(
						player, target, stunTicks, SASUKE_GENJUTSU_REQUIREMENT_ID)
				? YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(
						player, target, SASUKE_GENJUTSU_REQUIREMENT_ID)
				: YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE;
		// If the interception consumes the control attempt, the cast ends as a hit with no damage
		// or stun applied here.
		if (interception.consumesControlAttempt()) {
			return true;
		}
		DamageSource genjutsuDamage = ElementalJutsuDamage.genjutsu(player);
		// The attack call reports whether the target accepted the damage.
		boolean damaged = target.func_70097_a(genjutsuDamage, damage);
		boolean controlled = false;
		if (damaged) {
			// Root and silence are only attempted once the damage was accepted.
			controlled = CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(
					player, target, stunTicks, target.func_213303_ch(), SASUKE_GENJUTSU_REQUIREMENT_ID, genjutsuDamage);
		}
		// The visual is sent only when root and silence actually landed. A hit that dealt damage
		// without control still returns true.
		if (controlled) {
			UchihaVisualNetwork.sendSasukeGenjutsu(player, target, stunTicks);
		}
		return true;
	}

	// Plays a genjutsu's effect or visuals on the caster for testing; only tsukuyomi_self runs the real field start.
	public static GenjutsuTestResult testGenjutsu(ServerPlayerEntity player, String requestedName) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException("Genjutsu test requires a server player with a world.");
		}
		// Null or blank names normalize to an empty string and fall through to UNKNOWN. Matching
		// ignores case and surrounding spaces.
		String normalized = requestedName == null ? "" : requestedName.trim().toLowerCase(Locale.ROOT);
		switch (normalized) {
			case "crow_genjutsu" -> {
				performCrowGenjutsu(player);
				return GenjutsuTestResult.APPLIED;
			}
			case "sharingan_genjutsu" -> {
				JutsuSoundHelper.playSharinganCast(player);
				UchihaVisualNetwork.sendSasukeGenjutsuOverlay(player, SASUKE_GENJUTSU_STUN_TICKS);
				return GenjutsuTestResult.APPLIED;
			}
			case "shackling_stakes" -> {
				ShacklingStakesNetwork.sendSelfTestVisual(player);
				return GenjutsuTestResult.APPLIED;
			}
			case "tsukuyomi" -> {
				// This case gives INVALID_TARGET when TsukuyomiNetwork.sendSelfTestVisual returns
				// false.
				return TsukuyomiNetwork.sendSelfTestVisual(player)
						? GenjutsuTestResult.APPLIED : GenjutsuTestResult.INVALID_TARGET;
			}
			case "tsukuyomi_self" -> {
				// Start results other than the four mapped here fall back to INVALID_TARGET.
				return switch (TsukuyomiFieldSystem.startOperatorSelfTest(player)) {
					case STARTED -> GenjutsuTestResult.TSUKUYOMI_SELF_APPLIED;
					case ALREADY_TRAPPED -> GenjutsuTestResult.ALREADY_TRAPPED;
					case UNSAFE_TARGET_AREA -> GenjutsuTestResult.UNSAFE_SELF_TEST_AREA;
					case CONTROL_REJECTED -> GenjutsuTestResult.CONTROL_REJECTED;
					default -> GenjutsuTestResult.INVALID_TARGET;
				};
			}
			case "coercion" -> {
				JutsuSoundHelper.playSharinganCast(player);
				UchihaVisualNetwork.sendSharinganCoercionOverlay(player);
				return GenjutsuTestResult.APPLIED;
			}
			default -> {
				return GenjutsuTestResult.UNKNOWN;
			}
		}
	}

	/**
	 * Outcome of testGenjutsu. APPLIED covers each visual-only case, while the other values report
	 * the operator Tsukuyomi self test, a refused plain Tsukuyomi visual, or an unknown name.
	 */
	public enum GenjutsuTestResult {
		APPLIED,
		TSUKUYOMI_SELF_APPLIED,
		ALREADY_TRAPPED,
		UNSAFE_SELF_TEST_AREA,
		CONTROL_REJECTED,
		INVALID_TARGET,
		UNKNOWN
	}

	/**
	 * Fixed range, stat-scaled lock assist and a hitbox scale of 2. On a hit, the result is
	 * whatever SharinganCoercionStatusSystem.apply reports when called with "direct" and 300.
	 */
	private static boolean performSharinganCoercion(ServerPlayerEntity player) {
		LivingEntity target = findLineOfSightTarget(
				player,
				SHARINGAN_COERCION_RANGE,
				getSharinganCoercionLockAssist(player),
				SHARINGAN_COERCION_HITBOX_SCALE);
		if (target == null) {
			spawnGenjutsuMissParticles(player);
			return false;
		}
		JutsuSoundHelper.playSharinganEquip(player);
		return SharinganCoercionStatusSystem.apply(
				player,
				target,
				"direct",
				300);
	}

	private static boolean performShacklingStakes(ServerPlayerEntity player) {
		double range = getShacklingStakesRange(player);
		double lockAssist = getShacklingStakesLockAssist(player);
		LivingEntity target = findLineOfSightTarget(player, range, lockAssist, SHACKLING_STAKES_TARGET_HITBOX_SCALE);
		// A target that refuses ShacklingStakesStatusSystem.tryStart is treated like a miss, with
		// the same miss particles.
		if (target == null || !ShacklingStakesStatusSystem.tryStart(player, target)) {
			spawnGenjutsuMissParticles(player);
			return false;
		}
		return true;
	}

	/**
	 * The shorter overloads default the lock assist to 0 and the hitbox scale to 1.0. The full
	 * form passes isValidCombatTarget to AimedTargetingSupport as the filter, so each aimed
	 * genjutsu here uses the Itachi target rules.
	 */
	private static LivingEntity findLineOfSightTarget(ServerPlayerEntity player, double range) {
		return findLineOfSightTarget(player, range, 0.0D, DEFAULT_TARGETING_HITBOX_SCALE);
	}

	private static LivingEntity findLineOfSightTarget(ServerPlayerEntity player,
			double range,
			double lockAssist) {
		return findLineOfSightTarget(player, range, lockAssist, DEFAULT_TARGETING_HITBOX_SCALE);
	}

	private static LivingEntity findLineOfSightTarget(ServerPlayerEntity player,
			double range,
			double lockAssist,
			double hitboxScale) {
		return AimedTargetingSupport.findTarget(
				player,
				range,
				lockAssist,
				hitboxScale,
				target -> isValidCombatTarget(player, target));
	}

	/**
	 * Package-private pass-throughs, so code in this package can query the same
	 * AimedTargetingSupport geometry used for aiming here.
	 */
	static double targetQueryGrow(double hitboxScale) {
		return AimedTargetingSupport.targetQueryGrow(hitboxScale);
	}

	static double targetRadius(double targetWidth, double lockAssist, double hitboxScale) {
		return AimedTargetingSupport.targetRadius(targetWidth, lockAssist, hitboxScale);
	}

	// Shared target check for Itachi-owned damage and control jutsu.
	public static boolean isValidItachiCombatTarget(Entity attacker, LivingEntity target) {
		// Cheap structural checks come first: the target is the attacker, the target is dead, a
		// world is missing or differs, or the target is a spectator.
		if (attacker == null || target == null
				|| attacker == target
				|| !target.func_70089_S()
				|| attacker.field_70170_p == null
				|| attacker.field_70170_p != target.field_70170_p
				|| target.func_175149_v()) {
			return false;
		}
		if (target instanceof PlayerEntity tp && tp.func_175149_v()) return false;
		// Members of the same scoreboard team are never valid targets.
		if (attacker.func_184191_r(target)) return false;
		if (attacker instanceof ServerPlayerEntity ap && ap.func_175149_v()) return false;
		// Party members are protected from each other unless the chunin exam policy returns 1 or
		// the arena pairs them as opponents; either one lifts the party block.
		if (attacker instanceof ServerPlayerEntity ap2
				&& target instanceof ServerPlayerEntity tp2
				&& LoreChuninExamCombatPolicy.decision(attacker, target) != 1
				&& ShinobiPartyManager.areInSameParty(ap2, tp2)
				&& !ShinobiPvpArenaSystem.areOpponents(ap2, tp2)) {
			return false;
		}
		// The relation and mission checks can still refuse a target that the party rule allowed.
		if (ShinobiPartyRelations.shouldBlockHostilePlayerInteractionAndNotify(attacker, target)) return false;
		if (!VillageMissionEngine.canTarget(attacker, target)) return false;
		// Past all the filters, only players, monsters and shinobi NPCs qualify, so animals and
		// other living entities are never targeted.
		return target instanceof ServerPlayerEntity
				|| target instanceof MonsterEntity
				|| isShinobiNpc(target);
	}

	private static boolean isValidCombatTarget(ServerPlayerEntity attacker, LivingEntity target) {
		return isValidItachiCombatTarget(attacker, target);
	}

	private static boolean isShinobiNpc(LivingEntity target) {
		// Matched by class name substring, so any class whose fully qualified name contains
		// ShinobiNpcEntity counts.
		return target != null && target.getClass().getName().contains("ShinobiNpcEntity");
	}

	private static void clearTrapLikeStatuses(LivingEntity entity) {
		// Clears control debuffs through StatusController, then root and silence through
		// CombatControlStatusSystem.
		StatusController.clearControlDebuffs(entity);
		CombatControlStatusSystem.clearRootAndSilence(entity);
	}

	private static void spawnGenjutsuMissParticles(ServerPlayerEntity player) {
		// Nothing is sent unless the player is in a ServerWorld. The look vector is normalized
		// unless its squared length is near zero, and the burst is placed 2 blocks in front of the
		// eyes. The argument after the count is entity id * 31 + ticks existed; for example, id 10
		// at tick 100 gives 410.
		if (!(player.field_70170_p instanceof ServerWorld world)) return;
		Vector3d eye = player.func_174824_e(1.0F);
		Vector3d look = player.func_70040_Z();
		if (look.func_189985_c() > 0.0001D) {
			look = look.func_72432_b();
		}
		Vector3d point = eye.func_178787_e(look.func_186678_a(2.0D));
		JutsuVisualBurstNetwork.send(
				world,
				33,
				point,
				look,
				1.0F,
				25,
				player.func_145782_y() * 31 + player.field_70173_aa,
				64.0D);
	}

	private static void grantUnlock(ServerPlayerEntity player, String unlockId) {
		ShinobiUnlockService.grantUnlock(player, unlockId);
	}

	private static double scaleByMastery(int level, double level0, double level5) {
		// Clamps the level to 0..5 and interpolates linearly. Level 4 gives level0 plus 0.8 of the
		// gap, level -1 counts as 0 and level 9 counts as 5.
		int clamped = Math.max(0, Math.min(5, level));
		return level0 + (level5 - level0) * (clamped / 5.0D);
	}

	private static double getEffectiveGenjutsu(Entity entity) {
		// A null entity counts as stat 0, so every stat-scaled value returns its base.
		return entity == null ? 0.0D : GenjutsuContestSystem.getAttackStat(entity);
	}

	private static double getSasukeGenjutsuLockAssist(Entity entity) {
		// Negative stats count as 0 and the assist caps at stat 60, so stat 30 gives 0.28 * 0.5 =
		// 0.14. The two lock-assist methods below repeat this formula with their own maxima.
		double genjutsuStat = Math.max(0.0D, getEffectiveGenjutsu(entity));
		return SASUKE_GENJUTSU_MAX_LOCK_ASSIST * Math.min(1.0D, genjutsuStat / 60.0D);
	}

	private static double getSharinganCoercionLockAssist(Entity entity) {
		double genjutsuStat = Math.max(0.0D, getEffectiveGenjutsu(entity));
		return SHARINGAN_COERCION_MAX_LOCK_ASSIST * Math.min(1.0D, genjutsuStat / 60.0D);
	}

	private static double getShacklingStakesLockAssist(Entity entity) {
		double genjutsuStat = Math.max(0.0D, getEffectiveGenjutsu(entity));
		return SHACKLING_STAKES_MAX_LOCK_ASSIST * Math.min(1.0D, genjutsuStat / 60.0D);
	}

	private static double scaleByGenjutsuStat(double genjutsuStat, double min, double base, double max) {
		// Piecewise linear: the stat is clamped to -20..60; from 0 to 60 the value runs from base
		// to max, and from 0 down to -20 it runs from base to min. With min 18, base 20 and max
		// 24, stat 45 gives 20 + 4 * 0.75 = 23.
		double clamped = Math.max(-20.0D, Math.min(60.0D, genjutsuStat));
		if (clamped >= 0.0D) {
			return base + (max - base) * (clamped / 60.0D);
		}
		return base - (base - min) * (Math.abs(clamped) / Math.abs(-20.0D));
	}

	private static String percent(double value) {
		// Converts a fraction to a percent label, so 0.192 becomes 19.2%.
		return trim(value * 100.0D) + "%";
	}

	private static String trim(double value) {
		// Values within 0.001 of a whole number print without a decimal point. Others print with
		// one decimal, and trailing zeros and a dangling point are then dropped, so 7.04 formats
		// as 7.0 and ends as 7.
		if (Math.abs(value - Math.rint(value)) < 0.001D) return String.valueOf((int) Math.rint(value));
		String formatted = String.format(Locale.ROOT, "%.1f", value);
		while (formatted.endsWith("0") && formatted.indexOf('.') >= 0) {
			formatted = formatted.substring(0, formatted.length() - 1);
		}
		if (formatted.endsWith(".")) {
			formatted = formatted.substring(0, formatted.length() - 1);
		}
		return formatted;
	}

	private static void send(ServerPlayerEntity player, String message) {
		// Null or empty messages are dropped. The false flag sends the text to chat rather than
		// the action bar.
		if (player == null || message == null || message.isEmpty()) return;
		player.func_146105_b(new StringTextComponent(message), false);
	}
}
