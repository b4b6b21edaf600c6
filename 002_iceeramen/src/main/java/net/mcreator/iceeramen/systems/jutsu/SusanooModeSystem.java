/*
 * Runs the Susanoo mode for server players. Casting the Susanoo slot advances one stage at a time
 * from 1 to 5. A cast with func_225608_bj_ set steps down one stage. A cast past the highest owned
 * stage ends the mode. The active mode lives as one versioned compound in the player's persistent
 * data; readState decodes it, migrates older schema versions, and caches the result per player for
 * one game tick. Forge event handlers recheck the mode every tick, charge upkeep every 20 ticks,
 * absorb damage through a durability pool, and dismiss or preserve it on death, dimension change,
 * clone, respawn, logout and login. Outside controllers, including riding a sage mount, can
 * suspend it and later restore it with a token, while stages 4 and 5 also drive a linked piloted
 * proxy through SusanooPilotLifecycle.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.progression.SusanooAppearance;
import net.mcreator.iceeramen.systems.progression.SusanooColor;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigReadiness;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.mcreator.iceeramen.systems.progression.UchihaEmsProgression;
import net.mcreator.iceeramen.systems.progression.UchihaSusanooProgression;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Registered on the Forge event bus for mod id iceeramen so the static handlers below receive
 * events; the private constructor keeps the class static-only, and all shared runtime state sits
 * in the two static maps.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SusanooModeSystem {

	/**
	 * Written into every saved state by toNbt; fromNbt rejects a version below 1 or above this,
	 * and decodeState rewrites any tag with a lower version in the current layout.
	 */
	private static final int ACTIVE_STATE_SCHEMA_VERSION = 4;

	/**
	 * The one requirement id the player assigns to a slot and casts; the saved state and
	 * StatusController carry the per-stage ids below instead, and stageRequirementId maps stages
	 * 1-5 onto them.
	 */
	public static final String REQUIREMENT_ID = "susanoo";

	public static final String STAGE_ONE_ID = "susanoo_stage_1";

	public static final String STAGE_TWO_ID = "susanoo_stage_2";

	public static final String STAGE_THREE_ID = "susanoo_stage_3";

	public static final String STAGE_FOUR_ID = "susanoo_stage_4";

	public static final String STAGE_FIVE_ID = "susanoo_stage_5";

	/**
	 * Fraction of incoming damage removed at each stage, read through damageReductionForStage; at
	 * stage five a 10-point hit becomes 10 * (1 - 0.60) = 4.
	 */
	public static final double STAGE_ONE_DAMAGE_REDUCTION = 0.15D;

	public static final double STAGE_TWO_DAMAGE_REDUCTION = 0.25D;

	public static final double STAGE_THREE_DAMAGE_REDUCTION = 0.35D;

	public static final double STAGE_FOUR_DAMAGE_REDUCTION = 0.45D;

	public static final double STAGE_FIVE_DAMAGE_REDUCTION = 0.60D;

	public static final double HIGHER_STAGE_UPKEEP_REDUCTION = 0.33D;

	public static final double HIGHER_STAGE_UPKEEP_MULTIPLIER = 0.5D;

	/**
	 * Chakra per second for each stage, returned by upkeepPerSecond; stage one costs 0.0, so the
	 * upkeep > 0 test in onPlayerTick skips the spend for it entirely.
	 */
	public static final double STAGE_ONE_UPKEEP_PER_SECOND = 0.0D;

	public static final double STAGE_TWO_UPKEEP_PER_SECOND = 8.375D;

	public static final double STAGE_THREE_UPKEEP_PER_SECOND = 8.375D;

	public static final double STAGE_FOUR_UPKEEP_PER_SECOND = 10.00D;

	public static final double STAGE_FIVE_UPKEEP_PER_SECOND = 15.00D;

	/**
	 * 30 * 60 = 1800 ticks, set by downgradeStage as a fixed minimum cooldown on the Susanoo
	 * requirement whenever the mode steps down from stage five.
	 */
	public static final int PERFECT_DOWNGRADE_COOLDOWN_TICKS = 30 * 60;

	/**
	 * Returned by getPerfectStrengthBonus only while stage five is active; every other case yields
	 * 0.0.
	 */
	public static final double STAGE_FIVE_STRENGTH_BONUS = 0.35D;

	public static final double STAGE_FIVE_MOVEMENT_SPEED_BONUS = 0.21D;

	/**
	 * Returned by getPerfectAmaterasuRangeMultiplier only at stage five; every other case yields
	 * the neutral 1.0.
	 */
	public static final double STAGE_FIVE_AMATERASU_RANGE_MULTIPLIER = 2.0D;

	/**
	 * onPlayerTick charges upkeep when the ticks since activation are a positive multiple of this
	 * value, so once every 20 ticks and never on the activation tick itself.
	 */
	private static final long UPKEEP_INTERVAL_TICKS = 20L;

	/**
	 * Persistent-data key for the whole active state. Its presence is what makes the mode active.
	 * The identity of the tag object stored under it is what the per-tick cache compares, so every
	 * write replaces the cache hit.
	 */
	private static final String ACTIVE_STATE_KEY = "iceeramen_susanoo_active_state";

	private static final String REQUIREMENT_KEY = "requirement";

	private static final String VERSION_KEY = "version";

	private static final String STAGE_KEY = "stage";

	/**
	 * Only read when loading a version 1 state; toNbt writes the packed RGB and type keys instead.
	 */
	private static final String COLOR_KEY = "color";

	private static final String COLOR_RGB_KEY = "color_rgb";

	private static final String TYPE_KEY = "type";

	private static final String ACTIVATION_TICK_KEY = "activation_tick";

	private static final String VISUAL_SEED_KEY = "visual_seed";

	private static final String SLOT_KEY = "slot";

	private static final String CURRENT_DURABILITY_KEY = "durability_current";

	private static final String MAX_DURABILITY_KEY = "durability_max";

	private static final String ACTIVATION_DAMAGE_BUDGET_KEY = "activation_damage_budget";

	private static final String DOJUTSU_REQUIREMENT_KEY = "dojutsu_requirement";

	/**
	 * Standard NBT type ids for int, long, double, string and compound, passed to func_150297_b so
	 * each field is read only when it is stored with the expected type.
	 */
	private static final int TAG_INT = 3;
	private static final int TAG_LONG = 4;
	private static final int TAG_DOUBLE = 6;
	private static final int TAG_STRING = 8;
	private static final int TAG_COMPOUND = 10;

	/**
	 * At most one suspension per player UUID. While an entry holding a saved state exists, that
	 * state is absent from persistent data and lives only here, so dropping the entry also drops
	 * the mode. Entries are cleared on login, logout, lifecycle dismissal, unload of their world
	 * and server stop.
	 */
	private static final Map<UUID, SuspendedMode> EXTERNAL_SUSPENSIONS = new HashMap<>();
	/**
	 * Source key used for suspensions started by riding a sage mount; reconcileSageMount only ever
	 * restores suspensions carrying this key.
	 */
	private static final String SAGE_MOUNT_SUSPENSION = "sage_summon_mount";
	/**
	 * Per-player decode cache for readState, valid only for the same server world, the same game
	 * tick and the same serialized tag object.
	 */
	private static final Map<UUID, CachedModeState> SERVER_STATE_CACHE = new HashMap<>();

	private SusanooModeSystem() {
	}

	/**
	 * Handles one cast of the Susanoo slot and returns true only when a new stage was applied.
	 * Mismatches end the mode, a press with func_225608_bj_ set downgrades, and otherwise the
	 * single next owned stage is applied. Proxy work is prepared before chakra is spent and
	 * committed after the state is written, and any RuntimeException rolls back the state,
	 * statuses and chakra.
	 */
	public static boolean cycleStage(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Susanoo cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// Runs before the suspension check so a player who just mounted or dismounted a sage
		// summon has their suspension started or restored before the cast is judged.
		reconcileSageMount(player);
		if (isExternallySuspended(player)) {
			castContext.suppressFailureMessage();
			ShinobiUnlockService.message(player, isSageMount(player.func_184187_bx())
					? "Susanoo is suspended while riding a sage summon."
					: "Susanoo cannot be changed while an external restraint is active.");
			return false;
		}
		if (!ShinobiBuildSystem.isNormalSlot(castContext.getSlot()))
			throw new IllegalArgumentException("Susanoo must be assigned to a jutsu slot from 1-6, received slot "
					+ castContext.getSlot() + ".");
		// A zero-cost spend runs ahead of any state work; a false return ends the cast here before
		// progression is reconciled.
		if (!castContext.spendChakra(0.0D))
			return false;
		// Progression is reconciled before the state is read, so the eligibility, stage ownership
		// and appearance checks below see current unlocks.
		UchihaSusanooProgression.reconcile(player);
		ModeState current = readState(player);
		if (!UchihaSusanooProgression.isEligibleOwner(player)) {
			if (current != null)
				endActiveMode(player, true);
			castContext.suppressFailureMessage();
			ShinobiUnlockService.message(player, "Susanoo requires Uchiha and an awakened supported Mangekyo Sharingan.");
			return false;
		}
		if (!UchihaJutsuCastHelper.isMangekyoActive(player)) {
			if (current != null)
				endActiveMode(player, true);
			castContext.suppressFailureMessage();
			ShinobiUnlockService.message(player, "Activate your Mangekyo Sharingan first.");
			return false;
		}
		SusanooAppearance appearance = UchihaSusanooProgression.requireAppearance(player);
		// A saved Mangekyo that is no longer active, a stage no longer owned, or a changed
		// appearance ends the mode instead of advancing it; the cast reports failure without a
		// message.
		if (current != null && (!isSavedMangekyoActive(player, current) || !ownsStage(player, current.stage)
				|| !current.appearance.equals(appearance))) {
			endActiveMode(player, true);
			castContext.suppressFailureMessage();
			return false;
		}
		if (current != null && player.func_225608_bj_())
			return downgradeStage(player, current, appearance);
		// Stages advance strictly one step. For example, current stage 2 goes to 3 only if stage 3
		// is owned; owning stage 4 but not 3 yields 0, which ends an active mode.
		int destinationStage = nextStageForOwnedStages(current == null ? 0 : current.stage,
				ownsStage(player, 1), ownsStage(player, 2), ownsStage(player, 3),
				ownsStage(player, 4), ownsStage(player, 5));
		if (destinationStage == 0) {
			if (current != null)
				return endActiveMode(player, true);
			ShinobiUnlockService.message(player, "Susanoo Ribcage has not been earned yet.");
			return false;
		}
		String destinationRequirementId = stageRequirementId(destinationStage);
		JutsuRequirement destinationRequirement = JutsuRequirementRegistry.get(destinationRequirementId);
		if (destinationRequirement == null)
			throw new IllegalStateException("Missing Susanoo destination requirement " + destinationRequirementId + ".");
		// Ownership is checked again for the destination together with the requirement's own use
		// check; a failure here returns without a message from this method.
		if (!ownsStage(player, destinationStage) || !JutsuRequirementHelper.canUse(
				player, destinationRequirementId, true)) {
			return false;
		}
		SusanooPilotEntity preparedProxy = null;
		SusanooPilotEntity retainedProxy = null;
		SusanooPilotLifecycle.LogicalStageTransition preparedStageTransition = null;
		Vector3d preProxyPosition = null;
		// Stages 4 and 5 run on a piloted proxy entity, so the branches below split on whether the
		// proxy is being created (3 to 4), reused (4 to 5), or not involved.
		boolean destinationUsesProxy = usesPilotedHumanoidRuntime(destinationStage);
		boolean currentUsesProxy = current != null && usesPilotedHumanoidRuntime(current.stage);
		// Entering a piloted stage from a grounded one: stage 4 is only reachable from stage 3, so
		// a null current here breaks that rule and throws. The proxy is prepared, and the
		// pre-proxy position saved, before any chakra is spent, so a failed manifest costs
		// nothing.
		if (destinationUsesProxy && !currentUsesProxy) {
			if (current == null)
				throw new IllegalStateException("Piloted Susanoo requires a contiguous grounded state.");
			if (!SusanooPilotedRigReadiness.isProxyReady(appearance.getType(), destinationStage)) {
				castContext.suppressFailureMessage();
				ShinobiUnlockService.message(player,
						"Complete Susanoo could not load its humanoid rig.");
				return false;
			}
			preProxyPosition = player.func_213303_ch();
			preparedProxy = SusanooPilotLifecycle.preparePilotedTransition(player, appearance, destinationStage,
					current.activationGameTick, current.visualSeed);
			if (preparedProxy == null) {
				castContext.suppressFailureMessage();
				ShinobiUnlockService.message(player, "Complete Susanoo could not manifest here.");
				return false;
			}
		} else if (destinationUsesProxy) {
			if (!SusanooPilotedRigReadiness.isProxyReady(appearance.getType(), destinationStage)) {
				castContext.suppressFailureMessage();
				ShinobiUnlockService.message(player, "Perfect Susanoo could not load its piloted rig.");
				return false;
			}
			retainedProxy = SusanooPilotLifecycle.findCachedLinkedProxy(player);
			if (retainedProxy == null || !SusanooPilotLifecycle.isValidLink(player, retainedProxy)) {
				endActiveMode(player, true);
				castContext.suppressFailureMessage();
				ShinobiUnlockService.message(player,
						"Susanoo ended because its piloted body was unavailable.");
				return false;
			}
			if (retainedProxy.getLogicalStage() != destinationStage) {
				preparedStageTransition = SusanooPilotLifecycle.prepareLogicalStageTransition(
						player, retainedProxy, destinationStage);
				if (preparedStageTransition == null) {
					castContext.suppressFailureMessage();
					ShinobiUnlockService.message(player, "Perfect Susanoo needs more room to manifest here.");
					return false;
				}
			}
		}
		// Snapshot taken before the spend so restoreFailedTransition can put chakra back exactly
		// if the state change below throws.
		double chakraBeforeTransition = JutsuCombatService.getRawChakra(player,
				"Susanoo stage transition snapshot");
		// If chakra runs short, a freshly prepared proxy is aborted and the player is returned to
		// preProxyPosition; a prepared logical transition on a retained proxy is not committed, so
		// nothing else needs undoing.
		if (!castContext.spendChakra(destinationRequirement.getChakraCost())) {
			if (preparedProxy != null)
				SusanooPilotLifecycle.abortPreparedProxy(player, preparedProxy, preProxyPosition);
			castContext.suppressFailureMessage();
			ShinobiUnlockService.message(player, "Not enough chakra to advance Susanoo.");
			return false;
		}
		// Order matters: the saved state and statuses are written first, then the proxy or its
		// logical stage is committed, so a failure in either step reaches the rollback with both
		// parts known.
		try {
			if (current == null)
				startJutsu(player, destinationRequirementId, destinationStage, appearance,
						castContext.getSlot());
			else
				transitionStage(player, current, destinationRequirementId, destinationStage, appearance);
			if (preparedProxy != null)
				SusanooPilotLifecycle.commitPreparedProxy(player, preparedProxy);
			if (preparedStageTransition != null)
				SusanooPilotLifecycle.commitLogicalStageTransition(
						player, retainedProxy, preparedStageTransition);
			if (destinationStage == 5 && TenseiganChakraModeSystem.isActive(player))
				TenseiganChakraModeSystem.endActiveMode(player, true);
			StatusController.syncCombatModifierSummary(player);
		} catch (RuntimeException transitionFailure) {
			// Rollback order: abort the prepared proxy if it still exists, undo the logical stage
			// change, then, in a finally block, restore the previous state and chakra, so chakra
			// and state are restored even if the proxy rollback itself throws.
			if (preparedProxy != null && !preparedProxy.field_70128_L)
				SusanooPilotLifecycle.abortPreparedProxy(player, preparedProxy, preProxyPosition);
			try {
				SusanooPilotLifecycle.rollbackLogicalStageTransition(
						player, retainedProxy, preparedStageTransition);
			} finally {
				restoreFailedTransition(player, current, chakraBeforeTransition);
			}
			castContext.suppressFailureMessage();
			ShinobiUnlockService.message(player, "Susanoo could not advance and was restored to its previous stage.");
			IceeramenMod.LOGGER.error("Rolled back failed Susanoo transition for {} from stage {} to {}.",
					player.func_146103_bH().getName(), current == null ? 0 : current.stage,
					destinationStage, transitionFailure);
			return false;
		}
		return true;
	}

	/**
	 * Pure rule for the next stage. It returns the current stage plus one when that stage is
	 * owned, and 0 otherwise. Stage 0 with stage one owned gives 1, and stage 5 always gives 0. A
	 * value outside 0-5 throws.
	 */
	public static int nextStageForOwnedStages(
			int currentStage,
			boolean ownsStageOne,
			boolean ownsStageTwo,
			boolean ownsStageThree,
			boolean ownsStageFour,
			boolean ownsStageFive) {
		if (currentStage < 0 || currentStage > 5)
			throw new IllegalArgumentException("Current Susanoo stage must be 0-5: " + currentStage);
		if (currentStage == 0)
			return ownsStageOne ? 1 : 0;
		if (currentStage == 1)
			return ownsStageTwo ? 2 : 0;
		if (currentStage == 2)
			return ownsStageThree ? 3 : 0;
		if (currentStage == 3)
			return ownsStageFour ? 4 : 0;
		if (currentStage == 4)
			return ownsStageFive ? 5 : 0;
		return 0;
	}

	/**
	 * Shorter overloads treat the stages they omit as unowned, so current stage 4 through this
	 * form always yields 0.
	 */
	public static int nextStageForOwnedStages(
			int currentStage,
			boolean ownsStageOne,
			boolean ownsStageTwo,
			boolean ownsStageThree,
			boolean ownsStageFour) {
		return nextStageForOwnedStages(
				currentStage, ownsStageOne, ownsStageTwo, ownsStageThree, ownsStageFour, false);
	}

	public static int nextStageForOwnedStages(
			int currentStage,
			boolean ownsStageOne,
			boolean ownsStageTwo,
			boolean ownsStageThree) {
		return nextStageForOwnedStages(
				currentStage, ownsStageOne, ownsStageTwo, ownsStageThree, false, false);
	}

	/**
	 * Stages 4 and 5 are the ones tied to a linked SusanooPilotEntity; all proxy creation, reuse
	 * and dismissal in this class branches on this test.
	 */
	public static boolean usesPilotedHumanoidRuntime(int stage) {
		return stage == 4 || stage == 5;
	}

	public static double damageReductionForStage(int stage) {
		switch (stage) {
			case 1:
				return STAGE_ONE_DAMAGE_REDUCTION;
			case 2:
				return STAGE_TWO_DAMAGE_REDUCTION;
			case 3:
				return STAGE_THREE_DAMAGE_REDUCTION;
			case 4:
				return STAGE_FOUR_DAMAGE_REDUCTION;
			case 5:
				return STAGE_FIVE_DAMAGE_REDUCTION;
			default:
				throw new IllegalArgumentException("Susanoo damage reduction requires stage 1-5: " + stage);
		}
	}

	/**
	 * Rejects NaN, infinite and negative damage, then scales by one minus the stage reduction; 20
	 * damage at stage 3 gives 20 * (1 - 0.35) = 13.0. An invalid stage throws through
	 * damageReductionForStage.
	 */
	public static float applyDamageReduction(float incomingDamage, int stage) {
		if (!Float.isFinite(incomingDamage) || incomingDamage < 0.0F)
			throw new IllegalArgumentException(
					"Susanoo damage must be finite and non-negative: " + incomingDamage + ".");
		return (float) (incomingDamage * (1.0D - damageReductionForStage(stage)));
	}

	/**
	 * Pool size depends on the budget fixed at activation and on the stage's reduction, so a stage
	 * change resizes the pool without re-reading health.
	 */
	public static double maximumDurabilityForStage(double activationDamageBudget, int stage) {
		return SusanooDurability.maximumDurability(
				activationDamageBudget, damageReductionForStage(stage));
	}

	public static boolean isLegacyStageRequirement(String id) {
		return STAGE_ONE_ID.equals(id) || STAGE_TWO_ID.equals(id) || STAGE_THREE_ID.equals(id)
				|| STAGE_FOUR_ID.equals(id) || STAGE_FIVE_ID.equals(id);
	}

	public static boolean isSusanooRequirement(String id) {
		return REQUIREMENT_ID.equals(id) || isLegacyStageRequirement(id);
	}

	/**
	 * Goes through readState, so the call can also migrate an old saved tag or clear a malformed
	 * one as a side effect.
	 */
	public static boolean isActive(LivingEntity entity) {
		return readState(entity) != null;
	}

	public static boolean isActiveStage(LivingEntity entity, int stage) {
		ModeState state = readState(entity);
		return state != null && state.stage == stage;
	}

	/**
	 * The canonical REQUIREMENT_ID matches any active stage; a stage id matches only when it is
	 * the stage currently saved.
	 */
	public static boolean isActiveRequirement(LivingEntity entity, String requirementId) {
		if (!isSusanooRequirement(requirementId))
			return false;
		ModeState state = readState(entity);
		return state != null && (REQUIREMENT_ID.equals(requirementId)
				|| state.requirementId.equals(requirementId));
	}

	/**
	 * Mirrors the decision cycleStage would make on the next press. Any mismatch ends the mode, so
	 * it returns true. With func_225608_bj_ set the press downgrades, so it returns false.
	 * Otherwise it returns true exactly when no next owned stage exists.
	 */
	public static boolean isNextPressDismissal(ServerPlayerEntity player, String requirementId) {
		if (!REQUIREMENT_ID.equals(requirementId))
			return false;
		ModeState state = readState(player);
		if (state == null)
			return false;
		SusanooAppearance assigned = UchihaSusanooProgression.getAppearance(player);
		if (!UchihaSusanooProgression.isEligibleOwner(player)
				|| !isSavedMangekyoActive(player, state)
				|| !ownsStage(player, state.stage) || !assigned.equals(state.appearance))
			return true;
		if (player.func_225608_bj_())
			return false;
		return nextStageForOwnedStages(state.stage, ownsStage(player, 1), ownsStage(player, 2),
				ownsStage(player, 3), ownsStage(player, 4), ownsStage(player, 5)) == 0;
	}

	public static boolean isNextPressDowngrade(ServerPlayerEntity player, String requirementId) {
		return player != null && player.func_225608_bj_()
				&& REQUIREMENT_ID.equals(requirementId)
				&& readState(player) != null;
	}

	public static double getPerfectStrengthBonus(Entity entity) {
		return entity instanceof LivingEntity && isActiveStage((LivingEntity) entity, 5)
				? STAGE_FIVE_STRENGTH_BONUS : 0.0D;
	}

	/**
	 * Any active stage triples jutsu size; no active state leaves it at 1.0.
	 */
	public static double getActiveJutsuSizeMultiplier(Entity entity) {
		return entity instanceof LivingEntity && isActive((LivingEntity) entity)
				? 3.0D : 1.0D;
	}

	public static double getPerfectAmaterasuRangeMultiplier(Entity entity) {
		return entity instanceof LivingEntity && isActiveStage((LivingEntity) entity, 5)
				? STAGE_FIVE_AMATERASU_RANGE_MULTIPLIER : 1.0D;
	}

	public static ActiveState getActiveState(LivingEntity entity) {
		ModeState state = readState(entity);
		return state == null ? null : state.toActiveState();
	}

	/**
	 * Returns the raw tag object, not a copy. Every write in this class puts a new compound under
	 * the key, so callers can compare it by identity to notice that the state changed.
	 */
	@Nullable
	static INBT activeStateCacheToken(@Nullable LivingEntity entity) {
		return entity == null ? null : entity.getPersistentData().func_74781_a(ACTIVE_STATE_KEY);
	}

	/**
	 * Parks the active mode for an outside controller and returns a token for later restoration,
	 * or null if the player is already suspended. The saved state, which may be null, is stored
	 * with the current world. The persistent tag is then removed and statuses, visuals and any
	 * proxy are cleared. Proxy removal skips the position restore for sage-mount suspensions and
	 * for dead or removed players.
	 */
	public static SuspensionToken suspendForExternalControl(ServerPlayerEntity player, String sourceKey) {
		requireServerPlayer(player, "Susanoo external suspension");
		String source = requireExternalSuspensionSource(sourceKey);
		UUID playerId = player.func_110124_au();
		if (EXTERNAL_SUSPENSIONS.containsKey(playerId))
			return null;
		ModeState savedState = readState(player);
		SuspensionToken token = new SuspensionToken(playerId, UUID.randomUUID(), source,
				savedState != null, savedState == null ? 0 : savedState.stage);
		SuspendedMode suspended = new SuspendedMode(token, player.func_71121_q(), savedState);
		EXTERNAL_SUSPENSIONS.put(playerId, suspended);
		// With no active mode the token still records the suspension, so casts stay blocked until
		// it is restored or discarded.
		if (savedState == null) {
			removeUnexpectedProxy(player, !SAGE_MOUNT_SUSPENSION.equals(source));
			return token;
		}
		player.getPersistentData().func_82580_o(ACTIVE_STATE_KEY);
		SusanooWeaponActionSystem.onSusanooStateChanged(player);
		StatusController.clear(player, savedState.requirementId);
		IceeMenuNetwork.sendStatusVisual(player, savedState.requirementId, false, 0);
		SusanooVisualNetwork.sendInactive(player);
		SusanooPilotLifecycle.dismissCachedLinkedProxy(player,
				player.func_70089_S() && !player.field_70128_L && !SAGE_MOUNT_SUSPENSION.equals(source));
		StatusController.syncCombatModifierSummary(player);
		return token;
	}

	public static boolean isExternallySuspended(LivingEntity entity) {
		return entity != null && EXTERNAL_SUSPENSIONS.containsKey(entity.func_110124_au());
	}

	/**
	 * The token must be the exact instance held for this player, so a token from an earlier
	 * suspension no longer matches once a new one replaced it.
	 */
	public static boolean ownsExternalSuspension(ServerPlayerEntity player, SuspensionToken token) {
		if (player == null || token == null)
			return false;
		SuspendedMode suspended = EXTERNAL_SUSPENSIONS.get(player.func_110124_au());
		return suspended != null && suspended.token == token
				&& token.playerId.equals(player.func_110124_au());
	}

	/**
	 * Returns true when the suspension ended cleanly or was handed over to a sage mount. Returns
	 * false when the token does not match, another state is already active, the player no longer
	 * qualifies, or re-activation fails. In every case the matching suspension has already been
	 * removed from the map.
	 */
	public static boolean restoreExternalSuspension(ServerPlayerEntity player, SuspensionToken token) {
		requireServerPlayer(player, "Susanoo external restoration");
		SuspendedMode suspended = removeMatchingSuspension(player, token);
		if (suspended == null)
			return false;
		ModeState saved = suspended.savedState;
		// Still riding a live sage mount in the same world: the suspension is replaced by a
		// sage-mount one with a fresh token, and the caller's token stops matching. The mode stays
		// parked until the player dismounts.
		if (isSageMount(player.func_184187_bx()) && player.func_70089_S() && !player.field_70128_L
				&& player.field_70170_p == suspended.world) {
			SuspensionToken mountToken = new SuspensionToken(player.func_110124_au(), UUID.randomUUID(),
					SAGE_MOUNT_SUSPENSION, saved != null, saved == null ? 0 : saved.stage);
			EXTERNAL_SUSPENSIONS.put(player.func_110124_au(),
					new SuspendedMode(mountToken, suspended.world, saved));
			return true;
		}
		if (saved == null)
			return true;
		// Returns false when a state was created while suspended; the saved state is then dropped
		// in favour of the live one.
		if (readState(player) != null)
			return false;
		// Restoration requires the same world, a live non-spectating player, and the same checks a
		// cast makes: the assigned slot, eligibility, the saved Mangekyo still active, stage
		// ownership and the same appearance. On failure leftovers are swept and the saved mode is
		// lost.
		if (!canRestoreSuspendedMode(player, suspended, saved)) {
			removeUnexpectedProxy(player, player.func_70089_S() && !player.field_70128_L);
			clearStatuses(player);
			SusanooVisualNetwork.sendInactive(player);
			return false;
		}
		SusanooPilotEntity preparedProxy = null;
		Vector3d preProxyPosition = player.func_213303_ch();
		// A piloted stage needs a new proxy prepared before anything is written; a null result
		// fails the restore with no state written.
		if (usesPilotedHumanoidRuntime(saved.stage)) {
			preparedProxy = SusanooPilotLifecycle.preparePilotedTransition(
					player, saved.appearance, saved.stage,
					saved.activationGameTick, saved.visualSeed);
			if (preparedProxy == null)
				return false;
		}
		try {
			player.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, saved.toNbt());
			if (saved.stage >= 3)
				AkimichiJutsuSystem.enforceHumanBoulderSusanooLockout(player);
			StatusController.activate(player, saved.requirementId, -1, 0, REQUIREMENT_ID);
			IceeMenuNetwork.sendStatusVisual(player, saved.requirementId, true, 0);
			SusanooVisualNetwork.sendActive(player, saved.toActiveState());
			if (preparedProxy != null)
				SusanooPilotLifecycle.commitPreparedProxy(player, preparedProxy);
			StatusController.syncCombatModifierSummary(player);
			return true;
		} catch (RuntimeException restorationFailure) {
			player.getPersistentData().func_82580_o(ACTIVE_STATE_KEY);
			clearStatuses(player);
			SusanooVisualNetwork.sendInactive(player);
			if (preparedProxy != null && !preparedProxy.field_70128_L) {
				SusanooPilotLifecycle.abortPreparedProxy(player, preparedProxy, preProxyPosition);
			} else {
				removeUnexpectedProxy(player, true);
			}
			StatusController.syncCombatModifierSummary(player);
			IceeramenMod.LOGGER.error("Failed to restore externally suspended Susanoo for {}.",
					player.func_146103_bH().getName(), restorationFailure);
			return false;
		}
	}

	/**
	 * Drops the suspension without restoring anything, so any saved mode inside it is discarded;
	 * returns whether a matching suspension existed.
	 */
	public static boolean discardExternalSuspension(ServerPlayerEntity player, SuspensionToken token) {
		requireServerPlayer(player, "Susanoo external suspension discard");
		return removeMatchingSuspension(player, token) != null;
	}

	/**
	 * Returns true only when the assigned appearance differed and the saved state was rewritten.
	 * Active visuals are resent either way. A suspended or inactive player returns false with
	 * nothing sent. For a ready piloted stage, a failed proxy update falls back to a full proxy
	 * reconcile.
	 */
	public static boolean refreshAppearance(ServerPlayerEntity player) {
		requireServerPlayer(player, "Susanoo appearance refresh");
		if (isExternallySuspended(player))
			return false;
		ModeState current = readState(player);
		if (current == null)
			return false;
		SusanooAppearance appearance = UchihaSusanooProgression.requireAppearance(player);
		boolean changed = !current.appearance.equals(appearance);
		ModeState next = current;
		if (changed) {
			next = current.withAppearance(appearance);
			player.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, next.toNbt());
		}
		SusanooVisualNetwork.sendActive(player, next.toActiveState());
		if (usesPilotedHumanoidRuntime(next.stage)
				&& SusanooPilotedRigReadiness.isProxyReady(next.appearance.getType(), next.stage)) {
			if (!SusanooPilotLifecycle.updateAppearance(player, next.appearance))
				SusanooPilotLifecycle.reconcile(player);
		}
		return changed;
	}

	/**
	 * Returns true only when an active state was ended. With no saved state it still cancels
	 * weapon actions, sweeps any proxy, statuses and visuals, then returns false, so callers can
	 * use it to clean up leftovers.
	 */
	public static boolean endActiveMode(ServerPlayerEntity player, boolean applyCooldown) {
		requireServerPlayer(player, "Susanoo deactivation");
		ModeState state = readState(player);
		if (state == null) {
			SusanooWeaponActionSystem.cancel(player);
			removeUnexpectedProxy(player, true);
			clearStatuses(player);
			SusanooVisualNetwork.sendInactive(player);
			return false;
		}
		// The tag is removed before the notifications so any readState afterwards sees the mode as
		// inactive. Proxy dismissal restores position only for a live, non-removed player.
		player.getPersistentData().func_82580_o(ACTIVE_STATE_KEY);
		SusanooWeaponActionSystem.onSusanooStateChanged(player);
		StatusController.clear(player, state.requirementId);
		IceeMenuNetwork.sendStatusVisual(player, state.requirementId, false, 0);
		SusanooVisualNetwork.sendInactive(player);
		SusanooPilotLifecycle.dismissCachedLinkedProxy(player,
				player.func_70089_S() && !player.field_70128_L);
		if (applyCooldown)
			applyFinalCooldown(player, cooldownSlotForState(state.slot));
		StatusController.syncCombatModifierSummary(player);
		return true;
	}

	/**
	 * Steps down one stage. Stage 1 or lower ends the mode with cooldown. From 5 to 4 the proxy
	 * stays and only its logical stage changes. From 4 to 3 the state changes first, then the
	 * proxy is dismissed and the player is set to the crouching pose. A missing or invalid proxy
	 * on a piloted stage ends the mode.
	 */
	private static boolean downgradeStage(ServerPlayerEntity player, ModeState current,
			SusanooAppearance appearance) {
		requireServerPlayer(player, "Susanoo stage downgrade");
		if (current == null || appearance == null)
			throw new IllegalArgumentException("Susanoo downgrade requires a live state and appearance.");
		if (current.stage <= 1)
			return endActiveMode(player, true);
		int destinationStage = current.stage - 1;
		String destinationRequirementId = stageRequirementId(destinationStage);
		SusanooPilotEntity proxy = usesPilotedHumanoidRuntime(current.stage)
				? SusanooPilotLifecycle.findCachedLinkedProxy(player) : null;
		if (usesPilotedHumanoidRuntime(current.stage)
				&& (proxy == null || !SusanooPilotLifecycle.isValidLink(player, proxy)))
			return endActiveMode(player, true);
		if (usesPilotedHumanoidRuntime(destinationStage)) {
			SusanooPilotLifecycle.LogicalStageTransition prepared =
					SusanooPilotLifecycle.prepareLogicalStageTransition(player, proxy, destinationStage);
			// Returns false with nothing changed if the proxy cannot take the lower logical stage,
			// so the saved state is only rewritten once the proxy side is prepared.
			if (prepared == null)
				return false;
			transitionStage(player, current, destinationRequirementId, destinationStage, appearance);
			SusanooPilotLifecycle.commitLogicalStageTransition(player, proxy, prepared);
		} else {
			transitionStage(player, current, destinationRequirementId, destinationStage, appearance);
			if (proxy != null) {
				SusanooPilotLifecycle.dismissCachedLinkedProxy(player, true);
				player.func_213301_b(Pose.CROUCHING);
				player.func_226284_e_(true);
			}
		}
		// Leaving stage five sets a fixed minimum cooldown of 1800 ticks on Susanoo, even though
		// the mode stays active at stage four.
		if (current.stage == 5)
			JutsuCombatService.setModernRequirementCooldownFixedMinimum(
					player, REQUIREMENT_ID, PERFECT_DOWNGRADE_COOLDOWN_TICKS);
		StatusController.syncCombatModifierSummary(player);
		return true;
	}

	/**
	 * Ends the mode unless the allowed id is the canonical Susanoo id or the currently saved stage
	 * id; returns true only when it ended an active state.
	 */
	public static boolean forceEndUnless(ServerPlayerEntity player, String allowedRequirementId) {
		ModeState state = readState(player);
		if (state != null && !REQUIREMENT_ID.equals(allowedRequirementId)
				&& !state.requirementId.equals(allowedRequirementId))
			return endActiveMode(player, true);
		return false;
	}

	/**
	 * Ends an active Susanoo when a combat-slot mutation affects its assignment.
	 *
	 * @return true when an active Susanoo state was ended; false is a safe
	 * no-op for all unrelated mutations
	 */
	public static boolean dismissForSlotMutation(ServerPlayerEntity player, int mutatedSlot,
			String nextRequirementId) {
		requireServerPlayer(player, "Susanoo combat-slot mutation");
		if (!ShinobiBuildSystem.isValidSlot(mutatedSlot))
			throw new IllegalArgumentException("Susanoo combat-slot mutation received invalid slot "
					+ mutatedSlot + ".");
		if (nextRequirementId == null)
			throw new IllegalArgumentException(
					"Susanoo combat-slot mutation requires a non-null next requirement id.");
		ModeState state = readState(player);
		// Only an active state can be dismissed; the slot rule itself lives in
		// shouldDismissForSlotMutation.
		if (state != null && shouldDismissForSlotMutation(state.slot, mutatedSlot, nextRequirementId))
			return endActiveMode(player, true);
		return false;
	}

	/**
	 * Dismisses when the owned slot is replaced by another requirement, or when
	 * Susanoo is assigned to a different slot than the active one.
	 */
	static boolean shouldDismissForSlotMutation(int activeSlot, int mutatedSlot, String nextRequirementId) {
		if (!ShinobiBuildSystem.isValidSlot(activeSlot)
				|| !ShinobiBuildSystem.isValidSlot(mutatedSlot))
			throw new IllegalArgumentException("Susanoo slot-mutation policy requires valid combat slots.");
		if (nextRequirementId == null)
			throw new IllegalArgumentException(
					"Susanoo slot-mutation policy requires a non-null next requirement id.");
		// For example, with active slot 2: writing another id into slot 2 replaces it, and
		// assigning Susanoo to slot 4 moves it, so both dismiss. Assigning Susanoo again to slot
		// 2, or anything to slot 4, does not.
		boolean replacesOwnedSlot = activeSlot == mutatedSlot && !REQUIREMENT_ID.equals(nextRequirementId);
		boolean movesAssignment = REQUIREMENT_ID.equals(nextRequirementId) && activeSlot != mutatedSlot;
		return replacesOwnedSlot || movesAssignment;
	}

	/**
	 * Summon mounts whose riders have Susanoo suspended while mounted.
	 */
	static boolean isSageMount(@Nullable Entity entity) {
		return entity instanceof GamakichiEntity || entity instanceof GamabuntaEntity
				|| entity instanceof MandaEntity || entity instanceof DragonSageEntity
				|| entity instanceof WoodGolemEntity || entity instanceof ExplosionC2DragonEntity;
	}

	/**
	 * LOWEST priority and no cancelled events, so it suspends only after other handlers had the
	 * chance to stop the mount. Dismounting is not handled here; reconcileSageMount restores the
	 * mode on a later tick or cast.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
	public static void onSageMount(EntityMountEvent event) {
		if (event.isMounting() && event.getEntityMounting() instanceof ServerPlayerEntity
				&& isSageMount(event.getEntityBeingMounted()))
			suspendForExternalControl((ServerPlayerEntity) event.getEntityMounting(), SAGE_MOUNT_SUSPENSION);
	}

	/**
	 * While riding a live sage mount, ensures a sage-mount suspension exists. Once off the mount,
	 * restores only a sage-mount suspension, and only when the player is not fully stunned;
	 * suspensions from other sources are left alone.
	 */
	static void reconcileSageMount(ServerPlayerEntity player) {
		if (isSageMount(player.func_184187_bx()) && player.func_70089_S() && !player.field_70128_L) {
			if (!isExternallySuspended(player))
				suspendForExternalControl(player, SAGE_MOUNT_SUSPENSION);
			return;
		}
		SuspendedMode suspended = EXTERNAL_SUSPENSIONS.get(player.func_110124_au());
		if (suspended != null && SAGE_MOUNT_SUSPENSION.equals(suspended.token.sourceKey)
				&& !CombatControlStatusSystem.isFullyStunned(player))
			restoreExternalSuspension(player, suspended.token);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs once per tick, in the END phase, and only for server players with a world.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)
				|| event.player.field_70170_p == null || event.player.field_70170_p.field_72995_K)
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		reconcileSageMount(player);
		ModeState state = readState(player);
		// With no active mode, any proxy still cached for the player is removed.
		if (state == null) {
			removeUnexpectedProxy(player, true);
			return;
		}
		// Ends the mode as soon as any cast condition lapses: the slot no longer holds Susanoo,
		// eligibility is lost, the saved Mangekyo is inactive, the stage is no longer owned, or
		// the appearance changed.
		if (!ShinobiBuildSystem.hasCombatSlotAssignment(
				player, state.slot, REQUIREMENT_ID)
				|| !UchihaSusanooProgression.isEligibleOwner(player)
				|| !isSavedMangekyoActive(player, state)
				|| !ownsStage(player, state.stage) || !state.appearance.equals(UchihaSusanooProgression.getAppearance(player))) {
			endActiveMode(player, true);
			return;
		}
		// A piloted stage without a ready rig or a valid linked proxy ends the mode. A grounded
		// stage sweeps any stray proxy each tick.
		if (usesPilotedHumanoidRuntime(state.stage)) {
			if (!SusanooPilotedRigReadiness.isProxyReady(state.appearance.getType(), state.stage)) {
				endActiveMode(player, true);
				return;
			}
			SusanooPilotEntity proxy = SusanooPilotLifecycle.findCachedLinkedProxy(player);
			if (proxy == null || !SusanooPilotLifecycle.isValidLink(player, proxy)) {
				endActiveMode(player, true);
				return;
			}
			// Keep the player anchored to the linked piloted body.
			SusanooPilotLifecycle.anchorPilot(player, proxy);
		} else {
			removeUnexpectedProxy(player, true);
		}
		// Upkeep is charged from the activation tick. With activation at 1000 and the world at
		// 1040, activeTicks is 40, and 40 % 20 == 0, so stage four charges 10.0; at 1030 nothing
		// is charged. A false return from spendModeUpkeep sends the message.
		long activeTicks = player.field_70170_p.func_82737_E() - state.activationGameTick;
		if (activeTicks > 0L && activeTicks % UPKEEP_INTERVAL_TICKS == 0L) {
			double upkeep = upkeepPerSecond(state.stage, hasStackedMode(player));
			if (upkeep > 0.0D && !JutsuCombatService.spendModeUpkeep(player, upkeep, "Susanoo upkeep"))
				ShinobiUnlockService.message(player, "Susanoo ended: not enough chakra for upkeep.");
		}
	}

	/**
	 * Chakra upkeep charged once per second for the given stage.
	 */
	public static double upkeepPerSecond(int stage, boolean stackedWithAnotherMode) {
		// Stages are mapped one to one onto the constants; the stacked-mode flag does not change
		// the returned value in this method.
		switch (stage) {
			case 1:
				return STAGE_ONE_UPKEEP_PER_SECOND;
			case 2:
				return STAGE_TWO_UPKEEP_PER_SECOND;
			case 3:
				return STAGE_THREE_UPKEEP_PER_SECOND;
			case 4:
				return STAGE_FOUR_UPKEEP_PER_SECOND;
			case 5:
				return STAGE_FIVE_UPKEEP_PER_SECOND;
			// Stage 0 or anything above 5 throws rather than charging nothing.
			default:
				throw new IllegalArgumentException("Susanoo upkeep requires stage 1-5: " + stage);
		}
	}

	public static boolean hasStackedMode(ServerPlayerEntity player) {
		requireServerPlayer(player, "Susanoo stacked-mode check");
		// True if any of the six other modes checked here is active.
		return IburiJutsuCastHelper.getActiveSmokeForm(player) != null
				|| !KaguyaJutsuModeSystem.getActiveMode(player).isEmpty()
				|| TailedBeastModeSystem.isActive(player)
				|| SageModeSystem.isActive(player)
				|| TenseiganChakraModeSystem.isActive(player)
				|| KageClanRuntimeSystem.isLightningChakraModeActive(player);
	}

	@SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = false)
	public static void onLivingDamage(LivingDamageEvent event) {
		LivingEntity victim = event.getEntityLiving();
		if (!(victim instanceof ServerPlayerEntity) || victim.field_70170_p == null
				|| victim.field_70170_p.field_72995_K || event.isCanceled()
				|| event.getAmount() <= 0.0F || !canReduceDamage(event.getSource()))
			return;
		ModeState state = readState(victim);
		if (state == null)
			return;
		float incomingDamage = ClanMissionSystem.normalizeClanMissionSourceDamage(
				event.getSource().func_76346_g(), event.getSource().func_76364_f(), event.getAmount());
		float fullyReducedDamage = applyDamageReduction(incomingDamage, state.stage);
		SusanooDurability.DamageResult settlement = SusanooDurability.absorb(
				incomingDamage, fullyReducedDamage, state.currentDurability, state.maximumDurability);
		event.setAmount((float) settlement.getDamageAfterSusanoo());
		// Zero absorption leaves the saved state untouched, so nothing is rewritten or resent.
		if (settlement.getActualAbsorption() == 0.0D)
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) victim;
		// A broken pool ends the mode with cooldown. Otherwise the new remaining durability is
		// saved and pushed to clients.
		if (settlement.isBroken()) {
			endActiveMode(player, true);
			return;
		}
		ModeState next = state.withCurrentDurability(settlement.getRemainingDurability());
		player.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, next.toNbt());
		SusanooVisualNetwork.sendActive(player, next.toActiveState());
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity)
			forceLifecycleDismissal((ServerPlayerEntity) event.getEntityLiving());
	}

	/**
	 * HIGHEST priority so the state is rewritten and the proxy removed before other logout
	 * handlers run. Dropping the cache entry keeps no decoded state for an offline player.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			preserveSavedStateForLogout(player);
			SERVER_STATE_CACHE.remove(player.func_110124_au());
		}
	}

	/**
	 * Fires before the dimension change, at LOWEST priority and only if not cancelled; the
	 * changed-dimension handler below dismisses again afterwards.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
	public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayerEntity)
			forceLifecycleDismissal((ServerPlayerEntity) event.getEntity());
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			forceLifecycleDismissal((ServerPlayerEntity) event.getPlayer());
	}

	/**
	 * Both the old and the new player object are dismissed, and their cache entries removed, so
	 * neither carries a mode, statuses or proxy across the clone.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayerEntity) {
			ServerPlayerEntity original = (ServerPlayerEntity) event.getOriginal();
			forceLifecycleDismissal(original);
			SERVER_STATE_CACHE.remove(original.func_110124_au());
		}
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity replacement = (ServerPlayerEntity) event.getPlayer();
			forceLifecycleDismissal(replacement);
			SERVER_STATE_CACHE.remove(replacement.func_110124_au());
		}
	}

	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			forceLifecycleDismissal((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			// Any suspension left from a previous session is dropped before the saved state is
			// reconciled, so casts are not blocked by a stale entry.
			EXTERNAL_SUSPENSIONS.remove(player.func_110124_au());
			reconcileSavedStateOnLogin(player);
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (!(event.getWorld() instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) event.getWorld();
		if (!EXTERNAL_SUSPENSIONS.isEmpty())
			EXTERNAL_SUSPENSIONS.entrySet().removeIf(
					entry -> entry.getValue().world == world);
		if (!SERVER_STATE_CACHE.isEmpty())
			SERVER_STATE_CACHE.entrySet().removeIf(
					entry -> entry.getValue().world == world);
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		EXTERNAL_SUSPENSIONS.clear();
		SERVER_STATE_CACHE.clear();
	}

	/**
	 * A player who begins tracking a living entity is sent that entity's current Susanoo visual,
	 * plus its status visual when active, so the viewer matches what others already see.
	 */
	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity)
				|| !(event.getTarget() instanceof LivingEntity))
			return;
		ServerPlayerEntity viewer = (ServerPlayerEntity) event.getPlayer();
		LivingEntity target = (LivingEntity) event.getTarget();
		ActiveState state = getActiveState(target);
		if (state == null) {
			SusanooVisualNetwork.sendInactiveTo(viewer, target);
		} else {
			SusanooVisualNetwork.sendActiveTo(viewer, target, state);
			IceeMenuNetwork.sendStatusVisualTo(viewer, target, state.getRequirementId(), true, 0);
		}
	}

	/**
	 * Creates a fresh state at the current game tick with a random visual seed, a damage budget
	 * from player.func_110143_aJ(), and the single active Mangekyo id. cycleStage only calls it
	 * with no current state, where the next stage is 1. It throws if a state already exists, the
	 * slot is not a normal slot, or the stage and id do not match.
	 */
	private static void startJutsu(ServerPlayerEntity player, String requirementId, int stage,
			SusanooAppearance appearance, int slot) {
		requireServerPlayer(player, "Susanoo activation");
		requireStage(requirementId, stage);
		if (appearance == null || !ShinobiBuildSystem.isNormalSlot(slot) || readState(player) != null)
			throw new IllegalStateException("Susanoo activation received invalid state.");
		long activationTick = player.field_70170_p.func_82737_E();
		if (activationTick < 0L)
			throw new IllegalStateException("Susanoo activation tick cannot be negative.");
		ModeState state = ModeState.start(requirementId, stage, appearance, activationTick,
				player.func_70681_au().nextLong(), slot,
				SusanooDurability.activationDamageBudget(player.func_110143_aJ()),
				requireActiveMangekyoRequirement(player));
		player.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, state.toNbt());
		// Stage 3 and above triggers the Akimichi human-boulder lockout, and stage 4 also the
		// multi-size lockout.
		if (stage >= 3)
			AkimichiJutsuSystem.enforceHumanBoulderSusanooLockout(player);
		if (stage == 4)
			AkimichiJutsuSystem.enforceMultiSizeCompleteSusanooLockout(player);
		StatusController.activate(player, requirementId, -1, 0, REQUIREMENT_ID);
		IceeMenuNetwork.sendStatusVisual(player, requirementId, true, 0);
		SusanooVisualNetwork.sendActive(player, state.toActiveState());
		SusanooWeaponActionSystem.onSusanooStateChanged(player);
	}

	/**
	 * Applies a stage change to the state that the caller read. The live state must still match it
	 * field for field, or the change is refused as stale. Durability is carried over through
	 * transitionTo, keeping activation tick, seed, slot, budget and Mangekyo.
	 */
	private static void transitionStage(ServerPlayerEntity player, ModeState current,
			String requirementId, int stage, SusanooAppearance appearance) {
		requireServerPlayer(player, "Susanoo stage transition");
		requireStage(requirementId, stage);
		ModeState live = readState(player);
		if (current == null || appearance == null || !sameState(live, current))
			throw new IllegalStateException("Susanoo stage transition received stale state.");
		ModeState next = current.transitionTo(requirementId, stage, appearance);
		player.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, next.toNbt());
		if (stage >= 3)
			AkimichiJutsuSystem.enforceHumanBoulderSusanooLockout(player);
		if (stage == 4)
			AkimichiJutsuSystem.enforceMultiSizeCompleteSusanooLockout(player);
		// Clear the old stage's status before activating the new one.
		StatusController.clear(player, current.requirementId);
		IceeMenuNetwork.sendStatusVisual(player, current.requirementId, false, 0);
		StatusController.activate(player, requirementId, -1, 0, REQUIREMENT_ID);
		IceeMenuNetwork.sendStatusVisual(player, requirementId, true, 0);
		SusanooVisualNetwork.sendActive(player, next.toActiveState());
		SusanooWeaponActionSystem.onSusanooStateChanged(player);
	}

	/**
	 * Doubles are compared by their raw bits, so two NaN values count as equal and 0.0 differs
	 * from -0.0, matching how the values round-trip through NBT.
	 */
	private static boolean sameState(ModeState left, ModeState right) {
		return left != null && right != null && left.requirementId.equals(right.requirementId)
				&& left.stage == right.stage && left.appearance.equals(right.appearance)
				&& left.activationGameTick == right.activationGameTick
				&& left.visualSeed == right.visualSeed && left.slot == right.slot
				&& Double.doubleToLongBits(left.currentDurability) == Double.doubleToLongBits(right.currentDurability)
				&& Double.doubleToLongBits(left.maximumDurability) == Double.doubleToLongBits(right.maximumDurability)
				&& Double.doubleToLongBits(left.activationDamageBudget)
				== Double.doubleToLongBits(right.activationDamageBudget)
				&& left.dojutsuRequirementId.equals(right.dojutsuRequirementId);
	}

	/**
	 * Restores a saved mode at login. If a tag existed but did not decode, readState has already
	 * cleared it and a slot-0 cooldown is applied. A decoded state is kept only if the slot,
	 * eligibility, the saved Mangekyo in combat slot 8, stage ownership and appearance still hold.
	 * Otherwise it ends with cooldown.
	 */
	private static void reconcileSavedStateOnLogin(ServerPlayerEntity player) {
		requireServerPlayer(player, "Susanoo login reconciliation");
		UchihaSusanooProgression.reconcile(player);
		boolean hadSerializedState = player.getPersistentData().func_74764_b(ACTIVE_STATE_KEY);
		ModeState state = readState(player);
		if (state == null) {
			clearStatuses(player);
			SusanooPilotLifecycle.reconcile(player);
			if (hadSerializedState)
				applyFinalCooldown(player, 0);
			return;
		}
		SusanooAppearance assignedAppearance = UchihaSusanooProgression.getAppearance(player);
		if (!ShinobiBuildSystem.hasCombatSlotAssignment(player, state.slot, REQUIREMENT_ID)
				|| !UchihaSusanooProgression.isEligibleOwner(player)
				|| !ShinobiBuildSystem.hasCombatSlotAssignment(
				player, 8, state.dojutsuRequirementId) || !ownsStage(player, state.stage)
				|| !assignedAppearance.equals(state.appearance)) {
			endActiveMode(player, true);
			SusanooPilotLifecycle.reconcile(player);
			return;
		}
		// A saved Mangekyo that is not active after login is turned back on, rather than ending
		// the mode as a cast or tick check would.
		if (!isSavedMangekyoActive(player, state))
			DojutsuStateSystem.activateDojutsu(player, state.dojutsuRequirementId);
		clearStatuses(player);
		player.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, state.toNbt());
		if (state.stage >= 3)
			AkimichiJutsuSystem.enforceHumanBoulderSusanooLockout(player);
		StatusController.activate(player, state.requirementId, -1, 0, REQUIREMENT_ID);
		IceeMenuNetwork.sendStatusVisual(player, state.requirementId, true, 0);
		SusanooVisualNetwork.sendActive(player, state.toActiveState());
		// A piloted stage needs a ready rig and a proxy that SusanooPilotLifecycle.reconcile can
		// return, or the restored mode ends at once.
		if (usesPilotedHumanoidRuntime(state.stage)) {
			if (!SusanooPilotedRigReadiness.isProxyReady(state.appearance.getType(), state.stage)
					|| SusanooPilotLifecycle.reconcile(player) == null)
				endActiveMode(player, true);
		} else {
			SusanooPilotLifecycle.reconcile(player);
		}
	}

	/**
	 * Drops any suspension, then ends an active state with cooldown. With no valid state, statuses
	 * and proxies are swept, and if a tag had been present but was malformed a slot-0 cooldown is
	 * still applied.
	 */
	private static void forceLifecycleDismissal(ServerPlayerEntity player) {
		requireServerPlayer(player, "Susanoo lifecycle dismissal");
		EXTERNAL_SUSPENSIONS.remove(player.func_110124_au());
		boolean hadSerializedState = player.getPersistentData().func_74764_b(ACTIVE_STATE_KEY);
		if (readState(player) != null) {
			endActiveMode(player, true);
			return;
		}
		clearStatuses(player);
		removeUnexpectedProxy(player, player.func_70089_S() && !player.field_70128_L);
		if (hadSerializedState)
			applyFinalCooldown(player, 0);
	}

	/**
	 * Slot 0 is accepted for cases where the owning slot is unknown; any other value must be a
	 * normal jutsu slot, or the call throws.
	 */
	private static void applyFinalCooldown(ServerPlayerEntity player, int slot) {
		if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot))
			throw new IllegalArgumentException("Susanoo cooldown must target its owned jutsu slot or slot 0.");
		JutsuRequirement requirement = JutsuRequirementRegistry.get(REQUIREMENT_ID);
		if (requirement == null)
			throw new IllegalStateException("Missing canonical Susanoo requirement " + REQUIREMENT_ID + ".");
		JutsuCombatService.finishModernChannel(player, REQUIREMENT_ID, slot, requirement.getCooldownTicks());
	}

	static int cooldownSlotForState(int slot) {
		return ShinobiBuildSystem.isNormalSlot(slot) ? slot : 0;
	}

	/**
	 * Clears each stage status still active. The closing status visual is sent only when the world
	 * is server-side and func_145782_y() is positive.
	 */
	private static void clearStatuses(ServerPlayerEntity player) {
		for (String id : new String[] { STAGE_ONE_ID, STAGE_TWO_ID, STAGE_THREE_ID, STAGE_FOUR_ID, STAGE_FIVE_ID })
			if (StatusController.isActive(player, id)) {
				StatusController.clear(player, id);
				if (player.field_70170_p != null && !player.field_70170_p.field_72995_K && player.func_145782_y() > 0)
					IceeMenuNetwork.sendStatusVisual(player, id, false, 0);
			}
	}

	private static void removeUnexpectedProxy(ServerPlayerEntity player, boolean restoreSafePosition) {
		SusanooPilotLifecycle.removeCachedLinkedProxy(player, restoreSafePosition);
	}

	/**
	 * Removes the entry only when the token belongs to this player and is the exact stored
	 * instance with the same id; otherwise returns null and leaves the map unchanged.
	 */
	private static SuspendedMode removeMatchingSuspension(ServerPlayerEntity player, SuspensionToken token) {
		if (player == null || token == null || !token.playerId.equals(player.func_110124_au()))
			return null;
		SuspendedMode suspended = EXTERNAL_SUSPENSIONS.get(token.playerId);
		if (suspended == null || suspended.token != token || !suspended.token.tokenId.equals(token.tokenId))
			return null;
		EXTERNAL_SUSPENSIONS.remove(token.playerId);
		return suspended;
	}

	private static boolean canRestoreSuspendedMode(ServerPlayerEntity player,
			SuspendedMode suspended, ModeState saved) {
		return player != null && suspended != null && saved != null
				&& player.field_70170_p == suspended.world
				&& !player.field_70128_L && player.func_70089_S()
				&& !player.func_175149_v()
				&& ShinobiBuildSystem.hasCombatSlotAssignment(player, saved.slot, REQUIREMENT_ID)
				&& UchihaSusanooProgression.isEligibleOwner(player)
				&& isSavedMangekyoActive(player, saved)
				&& ownsStage(player, saved.stage)
				&& saved.appearance.equals(UchihaSusanooProgression.getAppearance(player));
	}

	/**
	 * Rejects null or blank keys and stores the trimmed form, so the sage-mount key check compares
	 * trimmed text.
	 */
	private static String requireExternalSuspensionSource(String sourceKey) {
		if (sourceKey == null || sourceKey.trim().isEmpty())
			throw new IllegalArgumentException(
					"Susanoo external suspension requires a non-empty source key.");
		return sourceKey.trim();
	}

	/**
	 * Puts back the pre-transition state, or removes it when there was none, re-activates the old
	 * stage status, and resets chakra to the snapshot. The cap uses Math.max, so a snapshot of 120
	 * with a maximum of 100 is restored as 120 rather than clipped.
	 */
	private static void restoreFailedTransition(ServerPlayerEntity player, ModeState previous,
			double chakraBeforeTransition) {
		if (previous == null)
			player.getPersistentData().func_82580_o(ACTIVE_STATE_KEY);
		else
			player.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, previous.toNbt());
		clearStatuses(player);
		if (previous == null) {
			SusanooVisualNetwork.sendInactive(player);
		} else {
			StatusController.activate(player, previous.requirementId, -1, 0, REQUIREMENT_ID);
			IceeMenuNetwork.sendStatusVisual(player, previous.requirementId, true, 0);
			SusanooVisualNetwork.sendActive(player, previous.toActiveState());
		}
		JutsuCombatService.setRawChakra(player, chakraBeforeTransition,
				Math.max(chakraBeforeTransition, ShinobiBuildSystem.getMaxChakra(player)),
				"Susanoo failed-transition rollback");
	}

	/**
	 * Soul removal, frog kumite punches, three fixed vanilla damage sources and any source for
	 * which func_76357_e() is true pass through the durability pool untouched.
	 */
	public static boolean canReduceDamage(DamageSource source) {
		return source != null && !ElementalJutsuDamage.isSoulRemoval(source)
				&& !FrogKumiteSystem.isPunch(source, null) && source != DamageSource.field_76380_i
				&& source != DamageSource.field_76366_f && source != DamageSource.field_76369_e
				&& !source.func_76357_e();
	}

	/**
	 * Decodes the saved state for any living entity. On a server world the result is cached per
	 * UUID and reused only for the same world, game tick and tag object; a client world always
	 * decodes. The tag is fetched again after decoding because decodeState may have replaced it
	 * during migration.
	 */
	private static ModeState readState(LivingEntity entity) {
		if (entity == null)
			return null;
		CompoundNBT persistent = entity.getPersistentData();
		ServerWorld serverWorld = entity.field_70170_p instanceof ServerWorld
				? (ServerWorld) entity.field_70170_p : null;
		@Nullable
		INBT serializedIdentity = persistent.func_74781_a(ACTIVE_STATE_KEY);
		if (serverWorld != null) {
			CachedModeState cached = SERVER_STATE_CACHE.get(entity.func_110124_au());
			long now = serverWorld.func_82737_E();
			if (cached != null && cached.world == serverWorld && cached.gameTick == now
					&& cached.serializedIdentity == serializedIdentity)
				return cached.state;
		}
		ModeState decoded = decodeState(entity, persistent);
		if (serverWorld != null)
			SERVER_STATE_CACHE.put(entity.func_110124_au(), new CachedModeState(
					serverWorld, serverWorld.func_82737_E(),
					persistent.func_74781_a(ACTIVE_STATE_KEY), decoded));
		return decoded;
	}

	/**
	 * Returns null when no tag exists. Versions below 3 take their damage budget from current
	 * health and their Mangekyo from the legacy lookup, and any version below 4 is written back in
	 * the current layout. Invalid data raising IllegalArgumentException or IllegalStateException
	 * clears the tag and returns null; other exceptions propagate.
	 */
	private static ModeState decodeState(LivingEntity entity, CompoundNBT persistent) {
		if (!persistent.func_74764_b(ACTIVE_STATE_KEY))
			return null;
		try {
			if (!persistent.func_150297_b(ACTIVE_STATE_KEY, TAG_COMPOUND))
				throw new IllegalStateException("Susanoo active state must be a compound tag.");
			CompoundNBT serialized = persistent.func_74775_l(ACTIVE_STATE_KEY);
			int serializedVersion = ModeState.requireInt(serialized, VERSION_KEY);
			double legacyMigrationBudget = serializedVersion < 3
					? SusanooDurability.activationDamageBudget(entity.func_110143_aJ()) : Double.NaN;
			String legacyDojutsuRequirementId = serializedVersion < 3
					? requireLegacyMangekyoRequirement(entity) : "";
			ModeState state = ModeState.fromNbt(
					serialized, legacyMigrationBudget, legacyDojutsuRequirementId);
			if (serializedVersion < ACTIVE_STATE_SCHEMA_VERSION)
				persistent.func_218657_a(ACTIVE_STATE_KEY, state.toNbt());
			return state;
		} catch (IllegalArgumentException invalidState) {
			clearMalformedState(entity, persistent);
			return null;
		} catch (IllegalStateException invalidState) {
			clearMalformedState(entity, persistent);
			return null;
		}
	}

	/**
	 * One cached decode; a null state is cached too, so repeated checks within a tick skip
	 * decoding an absent tag.
	 */
	private static final class CachedModeState {
		private final ServerWorld world;
		private final long gameTick;
		@Nullable
		private final INBT serializedIdentity;
		@Nullable
		private final ModeState state;

		private CachedModeState(ServerWorld world, long gameTick,
				@Nullable INBT serializedIdentity, @Nullable ModeState state) {
			this.world = world;
			this.gameTick = gameTick;
			this.serializedIdentity = serializedIdentity;
			this.state = state;
		}
	}

	/**
	 * Removes the tag for any entity; for a server player it also clears statuses, and the finally
	 * block sends the inactive visual even if clearing throws.
	 */
	private static void clearMalformedState(LivingEntity entity, CompoundNBT persistent) {
		persistent.func_82580_o(ACTIVE_STATE_KEY);
		if (!(entity instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) entity;
		try {
			clearStatuses(player);
		} finally {
			if (player.field_70170_p != null && !player.field_70170_p.field_72995_K && player.func_145782_y() > 0)
				SusanooVisualNetwork.sendInactive(player);
		}
	}

	/**
	 * Maps stages 1-5 to unlock ids; any other stage yields the empty id and returns false. Stages
	 * 4 and 5 also require Eternal Mangekyo ownership.
	 */
	private static boolean ownsStage(ServerPlayerEntity player, int stage) {
		String unlock = stage == 1 ? "iceeramen:susanoo_stage_1_unlock"
				: stage == 2 ? "iceeramen:susanoo_stage_2_unlock"
						: stage == 3 ? "iceeramen:susanoo_stage_3_unlock"
								: stage == 4 ? "iceeramen:susanoo_stage_4_unlock"
										: stage == 5 ? "iceeramen:susanoo_stage_5_unlock" : "";
		return !unlock.isEmpty() && ShinobiUnlockService.hasUnlock(player, unlock)
				&& (stage < 4 || UchihaEmsProgression.ownsEms(player));
	}

	private static String stageRequirementId(int stage) {
		if (stage == 1)
			return STAGE_ONE_ID;
		if (stage == 2)
			return STAGE_TWO_ID;
		if (stage == 3)
			return STAGE_THREE_ID;
		if (stage == 4)
			return STAGE_FOUR_ID;
		if (stage == 5)
			return STAGE_FIVE_ID;
		throw new IllegalArgumentException("Susanoo stage must be 1-5: " + stage);
	}

	/**
	 * The id must be exactly the one stageRequirementId gives for the stage: susanoo_stage_2 with
	 * stage 2 passes, while the canonical id or stage 6 throws.
	 */
	private static void requireStage(String id, int stage) {
		String expected = stage >= 1 && stage <= 5 ? stageRequirementId(stage) : "";
		if (!expected.equals(id))
			throw new IllegalArgumentException(
					"Unsupported Susanoo stage mapping: " + id + " / " + stage);
	}

	/**
	 * Scans six Mangekyo ids and keeps the one that is active; two active at once throws, so the
	 * saved Mangekyo is never chosen ambiguously.
	 */
	private static String requireActiveMangekyoRequirement(Entity entity) {
		String active = "";
		for (String candidate : new String[] {
				"sasuke_ms", "itachi_ms", "uchiha_obito_mangekyo", "uchiha_kakashi_mangekyo",
				"uchiha_kakashi_obito_mangekyo", "eternal_mangekyo_sharingan" })
			if (DojutsuStateSystem.isDojutsuActive(entity, candidate)) {
				if (!active.isEmpty())
					throw new IllegalStateException("Susanoo requires exactly one active Mangekyo state.");
				active = candidate;
			}
		return requireMangekyoRequirement(active, "Susanoo activation");
	}

	/**
	 * Legacy states only recognise three Mangekyo ids, checked first as active dojutsu and then as
	 * the contents of combat slot 8 on hotbars 1-3.
	 */
	private static String requireLegacyMangekyoRequirement(Entity entity) {
		String[] supported = { "sasuke_ms", "itachi_ms", "eternal_mangekyo_sharingan" };
		String[] active = new String[supported.length];
		for (int index = 0; index < supported.length; index++)
			if (DojutsuStateSystem.isDojutsuActive(entity, supported[index]))
				active[index] = supported[index];
		String[] assigned = new String[3];
		for (int hotbar = 1; hotbar <= 3; hotbar++)
			assigned[hotbar - 1] = ShinobiBuildSystem.getCombatSlot(
					entity, hotbar, 8);
		return selectLegacyMangekyoRequirement(active, assigned);
	}

	/**
	 * Prefers the active Mangekyo state and falls back to the assigned dojutsu
	 * slots when no supported Mangekyo is active.
	 */
	static String selectLegacyMangekyoRequirement(String[] active, String[] assigned) {
		// A conflict inside either array throws, even when the other array would have settled it;
		// the same id repeated counts as one.
		String runtime = uniqueSupportedMangekyoRequirement(
				active, "Legacy Susanoo active state");
		if (!runtime.isEmpty())
			return runtime;
		return requireMangekyoRequirement(uniqueSupportedMangekyoRequirement(
				assigned, "Legacy Susanoo dojutsu assignments"), "Legacy Susanoo migration");
	}

	/**
	 * A null array yields the empty result; the same id repeated is accepted, while two different
	 * Mangekyo ids throw with the source named.
	 */
	private static String uniqueSupportedMangekyoRequirement(String[] candidates, String source) {
		String selected = "";
		if (candidates == null)
			return selected;
		for (String candidate : candidates) {
			if (UchihaJutsuCastHelper.isMangekyoRequirement(candidate)) {
				if (!selected.isEmpty() && !selected.equals(candidate))
					throw new IllegalStateException(
							source + " contains conflicting Mangekyo requirements.");
				selected = candidate;
			}
		}
		return selected;
	}

	private static boolean isSavedMangekyoActive(Entity entity, ModeState state) {
		return entity != null && state != null
				&& DojutsuStateSystem.isDojutsuActive(entity, state.dojutsuRequirementId);
	}

	private static String requireMangekyoRequirement(String requirementId, String source) {
		if (!UchihaJutsuCastHelper.isMangekyoRequirement(requirementId))
			throw new IllegalStateException(source
					+ " requires a supported Mangekyo requirement id.");
		return requirementId;
	}

	/**
	 * Every mutating entry point calls this first, so client-side players and players without a
	 * world are rejected with an IllegalArgumentException.
	 */
	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
			throw new IllegalArgumentException(source + " requires a server player with a world.");
	}

	/**
	 * Read-only view of a running mode for visuals and other systems. It leaves out the slot and
	 * Mangekyo id, and its constructor re-runs the stage and durability checks, so an instance
	 * always holds a consistent stage.
	 */
	public static final class ActiveState {
		private final String requirementId;
		private final int stage;
		private final SusanooAppearance appearance;
		private final long activationGameTick;
		private final long visualSeed;
		private final double currentDurability;
		private final double maximumDurability;
		private final double activationDamageBudget;

		private ActiveState(String requirementId, int stage, SusanooAppearance appearance,
				long activationGameTick, long visualSeed, double currentDurability,
				double maximumDurability, double activationDamageBudget) {
			requireStage(requirementId, stage);
			if (appearance == null || activationGameTick < 0L)
				throw new IllegalArgumentException("Susanoo visual state is invalid.");
			SusanooDurability.requireActiveState(
					currentDurability, maximumDurability, activationDamageBudget,
					damageReductionForStage(stage));
			this.requirementId = requirementId;
			this.stage = stage;
			this.appearance = appearance;
			this.activationGameTick = activationGameTick;
			this.visualSeed = visualSeed;
			this.currentDurability = currentDurability;
			this.maximumDurability = maximumDurability;
			this.activationDamageBudget = activationDamageBudget;
		}

		public String getRequirementId() {
			return requirementId;
		}

		public int getStage() {
			return stage;
		}

		public SusanooAppearance getAppearance() {
			return appearance;
		}

		public SusanooColorValue getColor() {
			return appearance.getColor();
		}

		public SusanooType getType() {
			return appearance.getType();
		}

		public long getActivationGameTick() {
			return activationGameTick;
		}

		public long getVisualSeed() {
			return visualSeed;
		}

		public double getCurrentDurability() {
			return currentDurability;
		}

		public double getMaxDurability() {
			return maximumDurability;
		}

		public double getActivationDamageBudget() {
			return activationDamageBudget;
		}
	}

	/**
	 * Rewrites the decoded state so the tag saved with the player is in the current layout, then
	 * hides status and Susanoo visuals. With no state, only stray proxies are swept.
	 */
	private static void preserveSavedStateForLogout(ServerPlayerEntity player) {
		requireServerPlayer(player, "Susanoo logout persistence");
		// Logout drops any external suspension; the active state itself stays
		// serialized for login restoration.
		EXTERNAL_SUSPENSIONS.remove(player.func_110124_au());
		ModeState state = readState(player);
		if (state == null) {
			removeUnexpectedProxy(player, true);
			return;
		}
		player.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, state.toNbt());
		try {
			IceeMenuNetwork.sendStatusVisual(player, state.requirementId, false, 0);
			SusanooVisualNetwork.sendInactive(player);
		} finally {
			// The piloted proxy is always removed on logout.
			removeUnexpectedProxy(player, true);
		}
	}

	/**
	 * Identity-based handle returned by suspendForExternalControl; its constructor is private, so
	 * only this class creates tokens, and restore or discard succeed only with the stored
	 * instance.
	 */
	public static final class SuspensionToken {
		private final UUID playerId;
		private final UUID tokenId;
		private final String sourceKey;
		private final boolean hadActiveMode;
		private final int suspendedStage;

		private SuspensionToken(UUID playerId, UUID tokenId, String sourceKey,
				boolean hadActiveMode, int suspendedStage) {
			this.playerId = playerId;
			this.tokenId = tokenId;
			this.sourceKey = sourceKey;
			this.hadActiveMode = hadActiveMode;
			this.suspendedStage = suspendedStage;
		}

		public String getSourceKey() {
			return sourceKey;
		}

		public boolean hadActiveMode() {
			return hadActiveMode;
		}

		public int getSuspendedStage() {
			return suspendedStage;
		}
	}

	/**
	 * Pairs a token with the world it was created in and the removed state, which is null when no
	 * mode was active at suspension time.
	 */
	private static final class SuspendedMode {
		private final SuspensionToken token;
		private final ServerWorld world;
		@Nullable
		private final ModeState savedState;

		private SuspendedMode(SuspensionToken token, ServerWorld world, @Nullable ModeState savedState) {
			this.token = token;
			this.world = world;
			this.savedState = savedState;
		}
	}

	/**
	 * Immutable saved mode. Each with- or transition method builds a new instance through the
	 * validating constructor, so a bad stage mapping, negative activation tick, non-normal slot,
	 * inconsistent durability or unsupported Mangekyo id throws.
	 */
	private static final class ModeState {
		private final String requirementId;
		private final int stage;
		private final SusanooAppearance appearance;
		private final long activationGameTick;
		private final long visualSeed;
		private final int slot;
		private final double currentDurability;
		private final double maximumDurability;
		private final double activationDamageBudget;
		private final String dojutsuRequirementId;

		private ModeState(String requirementId, int stage, SusanooAppearance appearance,
				long activationGameTick, long visualSeed, int slot, double currentDurability,
				double maximumDurability, double activationDamageBudget, String dojutsuRequirementId) {
			requireStage(requirementId, stage);
			if (appearance == null || activationGameTick < 0L
					|| !ShinobiBuildSystem.isNormalSlot(slot))
				throw new IllegalStateException("Saved Susanoo state is invalid.");
			SusanooDurability.requireActiveState(
					currentDurability, maximumDurability, activationDamageBudget,
					damageReductionForStage(stage));
			requireMangekyoRequirement(dojutsuRequirementId, "Saved Susanoo state");
			this.requirementId = requirementId;
			this.stage = stage;
			this.appearance = appearance;
			this.activationGameTick = activationGameTick;
			this.visualSeed = visualSeed;
			this.slot = slot;
			this.currentDurability = currentDurability;
			this.maximumDurability = maximumDurability;
			this.activationDamageBudget = activationDamageBudget;
			this.dojutsuRequirementId = dojutsuRequirementId;
		}

		/**
		 * A new activation starts with current durability equal to the stage maximum.
		 */
		private static ModeState start(String requirementId, int stage, SusanooAppearance appearance,
				long activationGameTick, long visualSeed, int slot, double activationDamageBudget,
				String dojutsuRequirementId) {
			double maximum = maximumDurabilityForStage(activationDamageBudget, stage);
			return new ModeState(requirementId, stage, appearance, activationGameTick, visualSeed,
					slot, maximum, maximum, activationDamageBudget,
					dojutsuRequirementId);
		}

		private ModeState withAppearance(SusanooAppearance nextAppearance) {
			return new ModeState(requirementId, stage, nextAppearance, activationGameTick, visualSeed, slot,
					currentDurability, maximumDurability, activationDamageBudget,
					dojutsuRequirementId);
		}

		/**
		 * The budget stays fixed from activation, so the new maximum comes from that budget and
		 * the new stage's reduction. Remaining durability is carried over through
		 * SusanooDurability.transferRemainingDurability.
		 */
		private ModeState transitionTo(String nextRequirementId, int nextStage,
				SusanooAppearance nextAppearance) {
			double nextMaximum = maximumDurabilityForStage(activationDamageBudget, nextStage);
			double nextCurrent = SusanooDurability.transferRemainingDurability(
					currentDurability, maximumDurability, nextMaximum);
			return new ModeState(nextRequirementId, nextStage, nextAppearance, activationGameTick,
					visualSeed, slot, nextCurrent, nextMaximum, activationDamageBudget,
					dojutsuRequirementId);
		}

		private ModeState withCurrentDurability(double nextCurrent) {
			return new ModeState(requirementId, stage, appearance, activationGameTick, visualSeed, slot,
					nextCurrent, maximumDurability, activationDamageBudget,
					dojutsuRequirementId);
		}

		private ActiveState toActiveState() {
			return new ActiveState(requirementId, stage, appearance, activationGameTick, visualSeed,
					currentDurability, maximumDurability, activationDamageBudget);
		}

		/**
		 * Always writes the current schema version and its full field set; the legacy color key is
		 * never written, so a loaded version 1 state leaves it behind after migration.
		 */
		private CompoundNBT toNbt() {
			CompoundNBT state = new CompoundNBT();
			state.func_74768_a(VERSION_KEY, ACTIVE_STATE_SCHEMA_VERSION);
			state.func_74778_a(REQUIREMENT_KEY, requirementId);
			state.func_74768_a(STAGE_KEY, stage);
			state.func_74768_a(COLOR_RGB_KEY, appearance.getColor().getPackedRgb());
			state.func_74778_a(TYPE_KEY, appearance.getType().getId());
			state.func_74772_a(ACTIVATION_TICK_KEY, activationGameTick);
			state.func_74772_a(VISUAL_SEED_KEY, visualSeed);
			state.func_74768_a(SLOT_KEY, slot);
			state.func_74780_a(CURRENT_DURABILITY_KEY, currentDurability);
			state.func_74780_a(MAX_DURABILITY_KEY, maximumDurability);
			state.func_74780_a(ACTIVATION_DAMAGE_BUDGET_KEY, activationDamageBudget);
			state.func_74778_a(DOJUTSU_REQUIREMENT_KEY, dojutsuRequirementId);
			return state;
		}

		private static ModeState fromNbt(CompoundNBT state, double legacyMigrationBudget,
				String legacyDojutsuRequirementId) {
			// Version 1 reads a named legacy color that implies its type, and later versions read
			// packed RGB plus a type id. Versions 1-2 build a full pool from the migration budget.
			// Version 3 must hold exactly the legacy maximum before being rescaled, and version 4
			// is read as stored.
			int version = requireInt(state, VERSION_KEY);
			if (version < 1 || version > ACTIVE_STATE_SCHEMA_VERSION)
				throw new IllegalStateException("Unsupported Susanoo active-state version: " + version + ".");
			String requirement = requireString(state, REQUIREMENT_KEY);
			int stage = requireInt(state, STAGE_KEY);
			SusanooAppearance appearance;
			if (version == 1) {
				SusanooColor legacy = SusanooColor.requireById(requireString(state, COLOR_KEY), "saved Susanoo state");
				appearance = new SusanooAppearance(legacy.toColorValue(), legacy.getLegacyType());
			} else {
				int rgb = requireInt(state, COLOR_RGB_KEY);
				// Packed RGB must fit in 24 bits, 0 through 0xFFFFFF; a negative value or one with
				// alpha bits set is rejected.
				if (rgb < 0 || rgb > 0x00FFFFFF)
					throw new IllegalStateException("Saved Susanoo active-state RGB is invalid: " + rgb + ".");
				appearance = new SusanooAppearance(SusanooColorValue.ofPackedRgb(rgb),
						SusanooType.requireById(requireString(state, TYPE_KEY), "saved Susanoo state"));
			}
			long activationTick = requireLong(state, ACTIVATION_TICK_KEY);
			long visualSeed = requireLong(state, VISUAL_SEED_KEY);
			int slot = requireInt(state, SLOT_KEY);
			double activationDamageBudget;
			double maximumDurability;
			double currentDurability;
			String dojutsuRequirementId;
			if (version < 3) {
				activationDamageBudget = legacyMigrationBudget;
				maximumDurability = maximumDurabilityForStage(activationDamageBudget, stage);
				currentDurability = maximumDurability;
				dojutsuRequirementId = legacyDojutsuRequirementId;
			} else {
				currentDurability = requireDouble(state, CURRENT_DURABILITY_KEY);
				maximumDurability = requireDouble(state, MAX_DURABILITY_KEY);
				activationDamageBudget = requireDouble(state, ACTIVATION_DAMAGE_BUDGET_KEY);
				dojutsuRequirementId = requireString(state, DOJUTSU_REQUIREMENT_KEY);
				// A stored maximum that does not match the legacy formula bit for bit marks the
				// tag as invalid, so the state is cleared rather than rescaled from wrong numbers.
				if (version == 3) {
					double legacyMaximum = SusanooDurability.legacyMaximumDurability(
							activationDamageBudget, damageReductionForStage(stage));
					if (Double.doubleToLongBits(maximumDurability)
							!= Double.doubleToLongBits(legacyMaximum))
						throw new IllegalStateException("Invalid legacy Susanoo maximum durability.");
					double nextMaximum = maximumDurabilityForStage(activationDamageBudget, stage);
					currentDurability = SusanooDurability.transferRemainingDurability(
							currentDurability, maximumDurability, nextMaximum);
					maximumDurability = nextMaximum;
				}
			}
			return new ModeState(requirement, stage, appearance, activationTick, visualSeed, slot,
					currentDurability, maximumDurability, activationDamageBudget,
					dojutsuRequirementId);
		}

		private static int requireInt(CompoundNBT state, String key) {
			if (!state.func_150297_b(key, TAG_INT))
				throw new IllegalStateException("Susanoo state requires integer field '" + key + "'.");
			return state.func_74762_e(key);
		}

		private static long requireLong(CompoundNBT state, String key) {
			if (!state.func_150297_b(key, TAG_LONG))
				throw new IllegalStateException("Susanoo state requires long field '" + key + "'.");
			return state.func_74763_f(key);
		}

		private static double requireDouble(CompoundNBT state, String key) {
			if (!state.func_150297_b(key, TAG_DOUBLE))
				throw new IllegalStateException("Susanoo state requires double field '" + key + "'.");
			return state.func_74769_h(key);
		}

		/**
		 * An empty string is treated as missing, so an absent id, type or color is rejected here
		 * rather than later.
		 */
		private static String requireString(CompoundNBT state, String key) {
			if (!state.func_150297_b(key, TAG_STRING) || state.func_74779_i(key).isEmpty())
				throw new IllegalStateException("Susanoo state requires string field '" + key + "'.");
			return state.func_74779_i(key);
		}
	}
}
