/*
 * Handles the server side of the combat bar: assigning and clearing the eight combat slots,
 * pressing and releasing them, and the chakra and cooldown bookkeeping that casts depend on. A
 * press passes through a long chain in a fixed order: hard blocks, then recast-dismissal
 * shortcuts, then state blocks that let mode-ending presses through, then toggle-off branches,
 * then usability gates. Only after all of that does Breakthrough or a registered handler's onPress
 * run; releases go to onRelease. Chakra is read and written through ShinobiProfile, with an
 * optional five-tick sync throttle kept in persistent data, and reaching zero ends active chakra
 * modes. Cooldowns are stored per requirement id in a persistent compound as an absolute expiry
 * tick and a total. Each access prunes stale entries and merges legacy Susanoo and Tailed Beast
 * keys.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.engagement.EngagementActivityTracker;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.integration.EpicFightModeIntegration;
import net.mcreator.iceeramen.systems.jutsu.AburameJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.AmaterasuFlameControlSystem;
import net.mcreator.iceeramen.systems.jutsu.AnimalPathSummons;
import net.mcreator.iceeramen.systems.jutsu.AoCollidingWave;
import net.mcreator.iceeramen.systems.jutsu.AsuraPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.DeepForestAreaControlSystem;
import net.mcreator.iceeramen.systems.jutsu.DragonSageSummons;
import net.mcreator.iceeramen.systems.jutsu.DustBeamClashService;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC3CastHelper;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC4CastHelper;
import net.mcreator.iceeramen.systems.jutsu.FangOverFangDrill;
import net.mcreator.iceeramen.systems.jutsu.GamabuntaSummons;
import net.mcreator.iceeramen.systems.jutsu.GamakichiSummons;
import net.mcreator.iceeramen.systems.jutsu.GreatFireballCastHelper;
import net.mcreator.iceeramen.systems.jutsu.HyugaClanTaijutsu;
import net.mcreator.iceeramen.systems.jutsu.HyugaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.IburiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.IburiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.InfernoSwordFlameControlSystem;
import net.mcreator.iceeramen.systems.jutsu.InuzukaClanJutsu;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuSystem;
import net.mcreator.iceeramen.systems.jutsu.JutsuSoundHelper;
import net.mcreator.iceeramen.systems.jutsu.JutsuTaskScheduler;
import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuModeSystem;
import net.mcreator.iceeramen.systems.jutsu.KakashiCopyCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KakashiKamuiCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KamuiPhasing;
import net.mcreator.iceeramen.systems.jutsu.KamuiTeleportationCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KurenaiGenjutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.LeeClanMath;
import net.mcreator.iceeramen.systems.jutsu.LeeClanTaijutsu;
import net.mcreator.iceeramen.systems.jutsu.LeeEightGatesSystem;
import net.mcreator.iceeramen.systems.jutsu.MandaSummons;
import net.mcreator.iceeramen.systems.jutsu.NaraJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.NarakaPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.NatureStoryPortCastHelper;
import net.mcreator.iceeramen.systems.jutsu.OuterPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.OwnedJutsuEntityCleanup;
import net.mcreator.iceeramen.systems.jutsu.OwnedJutsuOwnerGroupSnapshot;
import net.mcreator.iceeramen.systems.jutsu.PainTechnique;
import net.mcreator.iceeramen.systems.jutsu.PretaChakraAbsorptionSystem;
import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushSystem;
import net.mcreator.iceeramen.systems.jutsu.SaiLionCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ScorchJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ShacklingStakesStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.ShadowCloneJutsuService;
import net.mcreator.iceeramen.systems.jutsu.SixPathsJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponActionSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponRegistry;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TayuyaClanDoki;
import net.mcreator.iceeramen.systems.jutsu.TayuyaClanSoundChains;
import net.mcreator.iceeramen.systems.jutsu.TenseiganChakraModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TenseiganRebirthJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.TentenClanJutsu;
import net.mcreator.iceeramen.systems.jutsu.TsukuyomiFieldSystem;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UzumakiChainsJinchurikiSystem;
import net.mcreator.iceeramen.systems.jutsu.UzumakiChainsSealingSystem;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UzumakiRasenshuriken;
import net.mcreator.iceeramen.systems.jutsu.WaterDragonCastHelper;
import net.mcreator.iceeramen.systems.jutsu.WindReleaseCastHelper;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemSummons;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallCastHelper;
import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.mcreator.iceeramen.systems.missions.fight.HelperSyncService;
import net.mcreator.iceeramen.systems.protection.SpawnProtectionSystem;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntActivity;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntArena;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static-only service registered on the Forge event bus so onChakraExhaustionTick receives player
 * ticks; every public entry point expects a server player and throws IllegalArgumentException on
 * null.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JutsuCombatService {
	/**
	 * Applied to every move cost in getScaledBaseMoveCost before the per-entity build multiplier;
	 * a base cost of 20 becomes 22 here.
	 */
	public static final double GLOBAL_MOVE_CHAKRA_COST_MULTIPLIER = 1.1D;

	/**
	 * Persistent-data key of the compound that holds one child compound per requirement id; each
	 * child stores an absolute expiry game tick and a total used for the client's progress
	 * display.
	 */
	private static final String COMBAT_COOLDOWNS_KEY = "iceeramen_combat_cooldowns";
	/**
	 * Long field: the game tick at which the cooldown ends, not a countdown, so no per-tick
	 * updates are needed.
	 */
	private static final String COOLDOWN_EXPIRES_KEY = "expires";
	/**
	 * Int field: the full length shown to the client; sanitizing raises it to at least the
	 * remaining ticks.
	 */
	private static final String COOLDOWN_TOTAL_KEY = "total";
	/**
	 * Persistent-data key holding the first game tick at which a throttled chakra sync may go out
	 * again.
	 */
	private static final String CHAKRA_SYNC_THROTTLE_UNTIL_KEY = "iceeramen_next_chakra_sync_tick";
	/**
	 * Minimum gap in ticks between throttled chakra syncs; markChakraSyncDue raises anything below
	 * 1 to 1.
	 */
	static final int CHAKRA_SYNC_THROTTLE_TICKS = 5;
	/**
	 * Standard NBT type ids used with the typed contains checks: 3 is int, 4 is long, 10 is
	 * compound.
	 */
	private static final int TAG_INT = 3;
	private static final int TAG_LONG = 4;
	private static final int TAG_COMPOUND = 10;
	/**
	 * 100 ticks, or five seconds at 20 ticks per second, used as the floor cooldown in
	 * applyIncomingHotbarModeCooldown.
	 */
	private static final int HOTBAR_SWITCH_MODE_COOLDOWN_TICKS = 100;
	/**
	 * Sent on the action bar by both press paths when Kamui phasing, opening or channeling blocks
	 * a cast that does not end a mode.
	 */
	private static final String KAMUI_PHASED_MESSAGE = "You cannot attack or use jutsu while phased by Kamui.";
	private static final String KAMUI_ACTIVATING_MESSAGE = "You cannot use jutsu while Kamui is opening.";
	private static final String KAMUI_CHANNELING_MESSAGE = "You cannot use other jutsu while focusing Kamui.";

	private JutsuCombatService() {
	}

	/**
	 * Validates and stores one slot assignment. Checks run in the order below and stop at the
	 * first failure, most of them telling the player why: lore-assigned Tailed Beast use,
	 * battle-bar eligibility, castability, slot type, tutorial veto, use unlocks, stat gates and
	 * jutsu-tree node. An empty or unregistered id throws instead of returning false. True is
	 * returned only after the id is stored, the client has the new slots and cooldown, and a menu
	 * snapshot is requested.
	 */
	public static boolean assignSlot(ServerPlayerEntity player, int slot, String requirementId) {
		requireServerPlayer(player, "Combat slot assignment");
		// Throws for an empty or unregistered id, so callers must pass a real registry id.
		JutsuRequirement requirement = requireRegisteredRequirement(slot, requirementId);
		if (!TailedBeastModeSystem.canUseLoreAssignedRequirement(player, requirement.getId(), true)) {
			return false;
		}
		if (!JutsuRequirementRegistry.isBattleBarAssignable(requirement)) {
			send(player, displayName(player, requirement) + " is not available for combat-bar assignment yet.");
			return false;
		}
		if (!isPlayerCastable(requirement, player, true)) {
			return false;
		}
		if (!isSlotCompatible(slot, requirement)) {
			send(player, displayName(player, requirement) + " belongs in the " + getExpectedSlotLabel(requirement) + " slot.");
			return false;
		}
		if (!ShinobiTutorialSystem.canAssignCombatSlot(player, slot, requirement.getId())) {
			return false;
		}
		if (!areUseUnlocksDone(player, requirement, true)) {
			return false;
		}
		if (!JutsuRequirementHelper.meetsStatRequirements(player, requirement)) {
			// The stat lambda reads effective stats so the message can show the player's current
			// value against each gate.
			send(player, StatGateText.cannotEquipMessage(displayName(player, requirement), requirement.getStatRequirements(), stat -> ShinobiBuildSystem.getEffectiveStat(player,
					stat)));
			return false;
		}
		if (!isTreeNodeUnlocked(player, requirement, true)) {
			return false;
		}
		// For implemented, non-placeholder requirements with a real slot type, other than
		// Breakthrough which is driven by WindReleaseCastHelper, the executor lookup runs here,
		// before any slot state below is torn down.
		if (requiresRegisteredExecutor(requirement)) {
			JutsuCastRegistry.require(requirement.getId());
		}

		// Teardown must run before setCombatSlot because these helpers read the slot's outgoing
		// id: Preta absorption bound to this slot, a Wood Locking Wall, Susanoo and Susanoo weapon
		// actions end when the incoming id differs.
		dismissWoodLockingWallForSlotMutation(player, slot, requirement.getId());
		SusanooModeSystem.dismissForSlotMutation(player, slot, requirement.getId());
		SusanooWeaponActionSystem.cancelForSlotMutation(player, slot);
		// Slot 7 is the mode slot (see isSlotCompatible); putting a mode there ends every other
		// running mode except the incoming one.
		if (slot == 7) {
			clearOtherActiveModes(player, requirement.getId());
		}
		// Slot 8 is the dojutsu slot; re-assigning the same id keeps an active dojutsu running,
		// while any different id deactivates all of them.
		if (slot == 8) {
			String previousDojutsu = ShinobiBuildSystem.getCombatSlot(player, slot);
			if (!requirement.getId().equals(previousDojutsu)) {
				DojutsuStateSystem.deactivateAllDojutsu(player, true);
			}
		}
		// An id may sit in only one slot, so other slots holding the exact same id are torn down
		// and emptied before this write.
		clearDuplicateAssignments(player, slot, requirement.getId());
		ShinobiBuildSystem.setCombatSlot(player, slot, requirement.getId());
		IceeMenuNetwork.sendCombatSlotsState(player);
		// Shows the requirement's stored cooldown on the new slot, so moving a jutsu that is on
		// cooldown does not reset it.
		syncRequirementCooldownToSlot(player, slot, requirement);
		ShinobiTutorialSystem.onCombatSlotAssigned(player, slot, requirement.getId());
		send(player, "Assigned " + displayName(player, requirement) + " to combat slot " + slot + ".");
		IceeMenuSnapshotScheduler.request(player, false, "combat slot assignment");
		return true;
	}

	/**
	 * Player-facing clear: the tutorial may veto it; otherwise it runs the shared teardown, then
	 * adds a chat message and a snapshot request.
	 */
	public static boolean clearSlot(ServerPlayerEntity player, int slot) {
		requireServerPlayer(player, "Combat slot clear");
		if (!ShinobiTutorialSystem.canClearCombatSlot(player, slot)) {
			return false;
		}
		clearSlotState(player, slot);
		send(player, "Cleared combat slot " + slot + ".");
		IceeMenuSnapshotScheduler.request(player, false, "combat slot clear");
		return true;
	}

	/**
	 * Reset path for the active hotbar: no tutorial veto, no message and no snapshot request.
	 */
	public static void clearSlotForProgressionReset(ServerPlayerEntity player, int slot) {
		requireServerPlayer(player, "Progression reset combat slot clear");
		clearSlotState(player, slot);
	}

	/**
	 * Only the active hotbar has live modes and channels tied to its slots, so it gets full
	 * teardown; an inactive hotbar just loses its stored id. An invalid hotbar or slot throws
	 * before anything changes.
	 */
	public static void clearSlotForProgressionReset(ServerPlayerEntity player, int hotbar, int slot) {
		requireServerPlayer(player, "Progression reset combat slot clear");
		if (!ShinobiBuildSystem.isValidCombatHotbar(hotbar)) {
			throw new IllegalArgumentException("Progression reset received invalid combat hotbar: " + hotbar + ".");
		}
		if (!ShinobiBuildSystem.isValidSlot(slot)) {
			throw new IllegalArgumentException("Progression reset received invalid combat slot: " + slot + ".");
		}
		if (hotbar == ShinobiBuildSystem.getActiveCombatHotbar(player)) {
			clearSlotState(player, slot);
			return;
		}
		ShinobiBuildSystem.clearCombatSlot(player, hotbar, slot);
	}

	/**
	 * Shared teardown for the clear paths. The empty replacement id means any Preta absorption
	 * bound to this slot and any Wood Locking Wall here always end. An invalid slot throws first.
	 */
	private static void clearSlotState(ServerPlayerEntity player, int slot) {
		if (!ShinobiBuildSystem.isValidSlot(slot)) {
			throw new IllegalArgumentException("Combat slot clear received invalid slot: " + slot + ".");
		}
		dismissWoodLockingWallForSlotMutation(player, slot, "");
		SusanooModeSystem.dismissForSlotMutation(player, slot, "");
		// Cancelled outright, unlike assignSlot's slot-scoped cancelForSlotMutation.
		SusanooWeaponActionSystem.cancel(player);
		// Clearing the mode slot ends every running mode; clearing the dojutsu slot ends every
		// dojutsu.
		if (slot == 7) {
			clearActiveModes(player);
		}
		if (slot == 8) {
			DojutsuStateSystem.deactivateAllDojutsu(player, true);
		}
		ShinobiBuildSystem.clearCombatSlot(player, slot);
		IceeMenuNetwork.sendCombatSlotsState(player);
		// Zero remaining and zero total clears the client's cooldown overlay for the now empty
		// slot.
		IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
	}

	/**
	 * Only a true-to-false transition ends Preta absorption and the Wood Locking Wall, and it does
	 * so before the flag flips. Setting the same value again still syncs Epic Fight and the
	 * client, and still clears burnout when the value is false.
	 */
	public static void setCombatMode(ServerPlayerEntity player, boolean enabled) {
		requireServerPlayer(player, "Combat mode mutation");
		boolean wasEnabled = ShinobiBuildSystem.isCombatMode(player);
		if (wasEnabled && !enabled) {
			PretaChakraAbsorptionSystem.forceEnd(player);
			YamatoWoodLockingWallCastHelper.cancelWoodLockingWallForLifecycle(player);
		}
		ShinobiBuildSystem.setCombatMode(player, enabled);
		EpicFightModeIntegration.syncCombatMode(player, enabled);
		if (enabled) {
			ShinobiTutorialSystem.onCombatModeEnabled(player);
		} else {
			JutsuBurnoutSystem.clear(player);
		}
		IceeMenuNetwork.sendCombatModeState(player, enabled);
		IceeMenuSnapshotScheduler.request(player, false, "combat mode mutation");
	}

	public static void toggleCombatMode(ServerPlayerEntity player) {
		setCombatMode(player, !ShinobiBuildSystem.isCombatMode(player));
	}

	/**
	 * Allowed only for a live player who is in combat mode or has an active hub session. Returns
	 * true once the cursor has moved and the new hotbar's slots and cooldowns are sent.
	 */
	public static boolean cycleCombatHotbar(ServerPlayerEntity player, boolean backwards) {
		requireServerPlayer(player, "Combat hotbar cycle");
		if (!isLiveCombatPlayer(player)) {
			return false;
		}
		if (!ShinobiBuildSystem.isCombatMode(player) && !ShinobiHubSessionSystem.hasActiveSession(player)) {
			return false;
		}
		// Must run before the cursor moves: it reads slot ids through getCombatSlot, so it
		// releases the casts of the hotbar being left.
		settleHeldCastsForHotbarSwitch(player);
		int hotbar = ShinobiBuildSystem.cycleCombatHotbar(player, backwards);
		IceeMenuNetwork.sendCombatSlotsState(player);
		// The new hotbar can hold different ids, so every slot's cooldown display is rebuilt.
		syncActiveCombatCooldowns(player);
		// True sends the text to the action bar rather than chat, matching sendActionBar.
		player.func_146105_b(new StringTextComponent("Cycled to Hotbar #" + hotbar), true);
		IceeMenuSnapshotScheduler.request(player, false, "combat hotbar cycle");
		return true;
	}

	/**
	 * Removes every stored cooldown at once and clears burnout. The root lookup first throws if
	 * the stored value is not a compound. All eight slots are then zeroed on the client.
	 */
	public static void clearTemporaryCooldowns(ServerPlayerEntity player) {
		requireServerPlayer(player, "Temporary cooldown clear");
		requireCooldownRootIfPresent(player, "Temporary cooldown clear");
		player.getPersistentData().func_82580_o(COMBAT_COOLDOWNS_KEY);
		JutsuBurnoutSystem.clear(player);
		for (int slot = 1; slot <= 8; slot++) {
			IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
		}
	}

	public static void clearTemporaryCooldownsIfPresent(ServerPlayerEntity player) {
		requireServerPlayer(player, "Temporary cooldown clear-if-present");
		// A root that exists but has just been pruned to empty still counts as present, so the
		// full clear and the zero syncs still run.
		if (requireCooldownRootIfPresent(player, "Temporary cooldown clear-if-present") != null) {
			clearTemporaryCooldowns(player);
		}
	}

	/**
	 * Full press path; returns true when the press was consumed. Order matters. Hard blocks come
	 * first. Recast dismissals follow and return true before any state check. Then come blocks
	 * that let a press through when it ends an active mode or Ice Mirrors. Then the registry
	 * lookup, the toggle-off branches, the canUse and tree gates, and finally Breakthrough or the
	 * registered handler. setSlotKeyState reaches here for presses after its own checks, so some
	 * gates run twice.
	 */
	public static boolean useSlot(ServerPlayerEntity player, int slot) {
		requireServerPlayer(player, "Combat slot use");
		if (UzumakiChainsSealingSystem.isSealing(player)) {
			return false;
		}
		if (!LoreChuninEventService.canAct(player)) {
			return false;
		}
		if (!isLiveCombatPlayer(player)) {
			return false;
		}
		if (UzumakiChainsJinchurikiSystem.blockSlotAndNotify(player, slot)) {
			return false;
		}

		String requirementId = ShinobiBuildSystem.getCombatSlot(player, slot);
		// Computed before the dismissal and block checks so that a press which would switch a mode
		// off can bypass phasing, silence, spawn protection and lockouts.
		boolean endingActiveMode = isActiveModeDeactivation(player, requirementId);
		if (NarakaPathJutsu.blocksCast(player, requirementId)) {
			return false;
		}
		if (OuterPathJutsu.isChained(player)) {
			return false;
		}
		// When a recast handler reports true, the press returns true at once, ahead of every
		// Kamui, silence, spawn-protection and lockout check below.
		if (PainTechnique.dismissRecast(player, requirementId)) {
			return true;
		}
		if (NarakaPathJutsu.dismissRecast(player, requirementId)) {
			return true;
		}
		if (AnimalPathSummons.dismissRecast(player, requirementId)) {
			return true;
		}
		// The || chain stops at the first summons that accepts the press, so at most one of these
		// runs.
		if (WoodGolemSummons.dismissRecast(player, requirementId)
				|| DragonSageSummons.dismissRecast(player, requirementId)
				|| MandaSummons.dismissRecast(player, requirementId)
				|| GamabuntaSummons.dismissRecast(player, requirementId)
				|| GamakichiSummons.dismissRecast(player, requirementId)) {
			return true;
		}
		if (OuterPathJutsu.dismissRecast(player, requirementId)) {
			return true;
		}
		if (KamuiTeleportationCastHelper.dismissRecast(player, requirementId)) {
			return true;
		}
		if (KakashiKamuiCastHelper.dismissRecast(player, requirementId)) {
			return true;
		}
		// C4 uses the same shortcut: a true from detonateRecast consumes the press.
		if (ExplosionC4CastHelper.detonateRecast(player, requirementId)) {
			return true;
		}
		boolean endingExclusiveJutsu = isExclusiveJutsuDeactivation(player, requirementId);
		// The Kamui, hunt-preparation and spawn-protection checks all skip presses that end a mode
		// or Ice Mirrors, so a player can always switch those off.
		if (!endingActiveMode && !endingExclusiveJutsu && KamuiPhasing.isPhased(player)) {
			sendActionBar(player, KAMUI_PHASED_MESSAGE);
			return false;
		}
		if (!endingActiveMode && !endingExclusiveJutsu && KamuiTeleportationCastHelper.blocksOtherCasts(player)) {
			sendActionBar(player, KAMUI_ACTIVATING_MESSAGE);
			return false;
		}
		if (!endingActiveMode && !endingExclusiveJutsu && KakashiKamuiCastHelper.isChanneling(player)) {
			sendActionBar(player, KAMUI_CHANNELING_MESSAGE);
			return false;
		}
		if (!endingActiveMode && !endingExclusiveJutsu && TailedBeastHuntArena.isJutsuBlocked(player)) {
			send(player, "Jutsu are blocked while the tailed beast hunt is preparing.");
			return false;
		}
		// During a dust beam clash, only mode endings and the Ice Mirrors id get through; the test
		// is on the id, not on whether the mirrors are active, and the rejection is silent.
		if (DustBeamClashService.isParticipant(player) && !endingActiveMode && !isExclusiveJutsuRequirement(requirementId)) {
			return false;
		}
		// Spawn protection only blocks slots that ShinobiBuildSystem treats as normal slots.
		if (ShinobiBuildSystem.isNormalSlot(slot)
				&& SpawnProtectionSystem.isJutsuBlocked(player)
				&& !endingActiveMode
				&& !endingExclusiveJutsu) {
			return false;
		}
		// Silenced players may still end modes and cast the exempt ids listed in
		// canCastWhileJutsuSilenced; anything else gets the silence message and a fizzle effect.
		if (CombatControlStatusSystem.isJutsuSilenced(player) && !endingActiveMode && !endingExclusiveJutsu
				&& !canCastWhileJutsuSilenced(requirementId)) {
			send(player, CombatControlStatusSystem.getSilenceMessage(player));
			CombatControlStatusSystem.spawnSilenceFizzle(player);
			return false;
		}
		if (!endingActiveMode && !endingExclusiveJutsu && HelperSyncService.blocksCast(player, requirementId)) {
			return false;
		}
		// Unassigned slots read as an empty id, which every check above tolerates; the press is
		// rejected only here.
		if (requirementId.isEmpty()) {
			return false;
		}
		if (!endingActiveMode && !endingExclusiveJutsu && isBlockedByActiveJutsuLockout(player, requirementId)) {
			return false;
		}
		// An id stored in the slot but missing from the registry throws rather than failing
		// quietly.
		JutsuRequirement requirement = requireRegisteredRequirement(slot, requirementId);
		// When the release key maps to a Rinnegan path, the Rinnegan must be active. This applies
		// even to toggle-off presses, because it sits before the branches below.
		if (RinneganPathProgression.findPath(requirement.getReleaseKey()) != null && !DojutsuStateSystem.isRinneganActive(player)) {
			send(player, "Rinnegan must be active to use a Path jutsu.");
			return false;
		}
		// Toggle-off presses skip the castability check so a mode can still be ended.
		if (!endingActiveMode && !endingExclusiveJutsu && !isPlayerCastable(requirement, player, true)) {
			return false;
		}
		// Catches an assignment that stopped matching its slot's type after it was stored.
		if (!isSlotCompatible(slot, requirement)) {
			send(player, displayName(player, requirement) + " no longer matches this combat slot type.");
			return false;
		}
		// Toggle-off branches return before canUse, the tree check, cooldowns, burnout and chakra
		// are ever consulted.
		if (endingActiveMode) {
			return endActiveModeToggle(player, slot, requirement);
		}
		if (endingExclusiveJutsu) {
			return endExclusiveJutsuToggle(player, slot, requirement);
		}
		if (!JutsuRequirementHelper.canUse(player, requirement.getId(), true)) {
			return false;
		}
		if (!isTreeNodeUnlocked(player, requirement, true)) {
			return false;
		}

		// Breakthrough has no registry handler and goes straight to its own channel path.
		if (isBreakthroughRequirement(requirement)) {
			return useBreakthroughChannelSlot(player, slot, requirement);
		}

		JutsuCastHandler handler = JutsuCastRegistry.get(requirement.getId());
		if (handler == null) {
			send(player, displayName(player, requirement) + " does not have an executable combat handler.");
			return false;
		}
		return useModernSlot(player, slot, requirement, handler);
	}

	/**
	 * Handles both key edges. A release skips the press-only gates so a held cast can always be
	 * let go. The naraka, chain, dust-beam and castability checks still apply to releases. A press
	 * that passes here is forwarded to useSlot, which reruns its full chain.
	 */
	public static boolean setSlotKeyState(ServerPlayerEntity player, int slot, boolean pressed) {
		requireServerPlayer(player, "Combat slot key state");
		if (pressed && UzumakiChainsSealingSystem.isSealing(player)) {
			return false;
		}
		if (pressed && !LoreChuninEventService.canAct(player)) {
			return false;
		}
		if (!isLiveCombatPlayer(player)) {
			return false;
		}
		if (pressed && UzumakiChainsJinchurikiSystem.blockSlotAndNotify(player, slot)) {
			return false;
		}

		// Releasing a jutsu slot 1 to 6 that owns active Preta absorption ends it through the
		// absorption requirement itself, before the slot's id is read. This is skipped while
		// Kakashi holds a copied jutsu, so that release takes the normal path.
		if (!pressed && slot >= 1 && slot <= 6 && PretaChakraAbsorptionSystem.getActiveSlot(player) == slot
				&& !KakashiCopyCastHelper.isHoldingCopiedJutsu(player)) {
			return PretaChakraAbsorptionSystem.release(new JutsuCastContext(player, slot,
					JutsuRequirementRegistry.get("rinnegan_chakra_absorption")));
		}

		String requirementId = ShinobiBuildSystem.getCombatSlot(player, slot);
		// The context string is only built when diagnostics are on, for example "unassigned:press"
		// or "<id>:release"; otherwise it is empty.
		String diagnosticContext = IceeServerDiagnostics.isEnabled()
				? (requirementId.isEmpty() ? "unassigned" : requirementId) + (pressed ? ":press" : ":release")
				: "";
		// Try-with-resources closes the diagnostics scope on every one of the many returns below.
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("jutsu.slot_input", 1L, diagnosticContext)) {
			if (NarakaPathJutsu.blocksCast(player, requirementId)) {
				return false;
			}
			if (OuterPathJutsu.isChained(player)) {
				return false;
			}
			if (pressed && PainTechnique.dismissRecast(player, requirementId)) {
				return true;
			}
			if (pressed && NarakaPathJutsu.dismissRecast(player, requirementId)) {
				return true;
			}
			if (pressed && AnimalPathSummons.dismissRecast(player, requirementId)) {
				return true;
			}
			if (pressed && (WoodGolemSummons.dismissRecast(player, requirementId)
					|| DragonSageSummons.dismissRecast(player, requirementId)
					|| MandaSummons.dismissRecast(player, requirementId)
					|| GamabuntaSummons.dismissRecast(player, requirementId)
					|| GamakichiSummons.dismissRecast(player, requirementId))) {
				return true;
			}
			if (pressed && OuterPathJutsu.dismissRecast(player, requirementId)) {
				return true;
			}
			if (pressed && KamuiTeleportationCastHelper.dismissRecast(player, requirementId)) {
				return true;
			}
			if (pressed && KakashiKamuiCastHelper.dismissRecast(player, requirementId)) {
				return true;
			}
			if (pressed && ExplosionC4CastHelper.detonateRecast(player, requirementId)) {
				return true;
			}
			// Both flags are false for releases, so on release every check that requires
			// !endingActiveMode only applies when it is not gated on pressed.
			boolean endingActiveMode = pressed && isActiveModeDeactivation(player, requirementId);
			boolean endingExclusiveJutsu = pressed && isExclusiveJutsuDeactivation(player, requirementId);
			if (pressed && !endingActiveMode && !endingExclusiveJutsu && KamuiPhasing.isPhased(player)) {
				sendActionBar(player, KAMUI_PHASED_MESSAGE);
				return false;
			}
			if (pressed && !endingActiveMode && !endingExclusiveJutsu && KamuiTeleportationCastHelper.blocksOtherCasts(player)) {
				sendActionBar(player, KAMUI_ACTIVATING_MESSAGE);
				return false;
			}
			if (pressed && !endingActiveMode && !endingExclusiveJutsu && KakashiKamuiCastHelper.isChanneling(player)) {
				sendActionBar(player, KAMUI_CHANNELING_MESSAGE);
				return false;
			}
			if (pressed && !endingActiveMode && !endingExclusiveJutsu && TailedBeastHuntArena.isJutsuBlocked(player)) {
				send(player, "Jutsu are blocked while the tailed beast hunt is preparing.");
				return false;
			}
			// Not gated on pressed, so during a clash releases of anything but Ice Mirrors are
			// rejected as well.
			if (DustBeamClashService.isParticipant(player) && !endingActiveMode && !isExclusiveJutsuRequirement(requirementId)) {
				return false;
			}
			if (pressed && ShinobiBuildSystem.isNormalSlot(slot)
					&& SpawnProtectionSystem.isJutsuBlocked(player)
					&& !endingActiveMode
					&& !endingExclusiveJutsu) {
				return false;
			}
			// Unlike useSlot, the empty-slot rejection comes before the silence check here, so an
			// empty slot never shows the silence message.
			if (requirementId.isEmpty()) {
				return false;
			}
			if (pressed && CombatControlStatusSystem.isJutsuSilenced(player) && !endingActiveMode && !endingExclusiveJutsu
					&& !canCastWhileJutsuSilenced(requirementId)) {
				send(player, CombatControlStatusSystem.getSilenceMessage(player));
				CombatControlStatusSystem.spawnSilenceFizzle(player);
				return false;
			}
			if (pressed && !endingActiveMode && !endingExclusiveJutsu && HelperSyncService.blocksCast(player, requirementId)) {
				return false;
			}

			// Re-reads the slot and throws for an unregistered id; the empty case has already
			// returned above.
			JutsuRequirement requirement = getSlotRequirement(player, slot);
			// Runs for releases too with notify false, so releasing a placeholder returns false
			// without a message.
			if (!endingActiveMode && !endingExclusiveJutsu && !isPlayerCastable(requirement, player, pressed)) {
				return false;
			}
			if (pressed && !endingActiveMode && !endingExclusiveJutsu
					&& isBlockedByActiveJutsuLockout(player, requirement == null ? requirementId : requirement.getId())) {
				return false;
			}
			// Breakthrough is given no handler on purpose; it is handled by its own branches
			// below.
			JutsuCastHandler modernHandler = requirement == null || isBreakthroughRequirement(requirement)
					? null
					: JutsuCastRegistry.get(requirement.getId());
			if (requirement != null && !isBreakthroughRequirement(requirement) && modernHandler == null) {
				// The missing-handler message is only sent on press, so releases stay quiet.
				if (pressed) {
					send(player, displayName(player, requirement) + " does not have an executable combat handler.");
				}
				return false;
			}

			// Release: a registered handler decides through onRelease; Breakthrough stops its
			// channel and sends slot animation 2, the same value used when held casts are settled
			// on a hotbar switch.
			if (!pressed) {
				if (modernHandler != null) {
					return modernHandler.onRelease(new JutsuCastContext(player, slot, requirement));
				}
				if (isBreakthroughRequirement(requirement)) {
					WindReleaseCastHelper.stopBreakthroughChannel(player);
					IceeMenuNetwork.sendCombatSlotAnimation(player, slot, 2);
					return true;
				}
				return false;
			}
			if (!endingActiveMode && !endingExclusiveJutsu && !isTreeNodeUnlocked(player, requirement, true)) {
				return false;
			}

			// Both remaining press outcomes except Breakthrough go through useSlot, which repeats
			// every gate before calling the handler.
			if (modernHandler != null) {
				return useSlot(player, slot);
			}
			if (isBreakthroughRequirement(requirement)) {
				return useBreakthroughChannelSlot(player, slot, requirement);
			}

			return useSlot(player, slot);
		}
	}

	/**
	 * Unthrottled variant: the client sync goes out on every successful spend.
	 */
	public static boolean spendModernChakra(ServerPlayerEntity player, double baseCost) {
		return spendModernChakraInternal(player, baseCost, "modern jutsu chakra spend", false);
	}

	public static boolean spendModernChakraThrottled(ServerPlayerEntity player, double baseCost, String sourceId) {
		// A null or empty source id falls back to a generic label for messages and sync.
		return spendModernChakraInternal(player, baseCost, sourceId == null || sourceId.isEmpty()
				? "modern jutsu chakra spend" : sourceId, true);
	}

	/**
	 * All-or-nothing spend of a scaled cost. An invalid cost throws before the lore-event check. A
	 * zero cost succeeds without reading chakra. Reaching zero here does not end modes directly;
	 * onChakraExhaustionTick catches that at the end of the tick.
	 */
	private static boolean spendModernChakraInternal(ServerPlayerEntity player, double baseCost, String sourceId,
			boolean throttledSync) {
		if (player == null) {
			throw new IllegalArgumentException("Modern jutsu chakra spend requires a server player.");
		}
		validateChakraAmount(baseCost, sourceId);
		if (!LoreChuninEventService.canAct(player)) {
			return false;
		}
		if (baseCost == 0.0D) {
			return true;
		}

		// Example: base 20 × 1.1 × a build multiplier of 0.8 gives 17.6; with 15 chakra the spend
		// fails and nothing is deducted.
		double cost = getEffectiveMoveChakraCost(player, baseCost);
		double currentChakra = getRawChakra(player, sourceId);
		if (currentChakra < cost) {
			return false;
		}

		// The clamp keeps stored chakra from going below zero.
		setStoredChakra(player, Math.max(0.0D, currentChakra - cost), sourceId);
		if (throttledSync) {
			syncRawChakraThrottled(player, sourceId);
		} else {
			syncRawChakra(player, sourceId);
		}
		return true;
	}

	/**
	 * Throws for an invalid base cost, and again if scaling overflows to infinity.
	 */
	public static double getScaledBaseMoveCost(double baseCost) {
		validateChakraAmount(baseCost, "move base cost");
		double scaledCost = baseCost * GLOBAL_MOVE_CHAKRA_COST_MULTIPLIER;
		validateChakraAmount(scaledCost, "scaled move base cost");
		return scaledCost;
	}

	/**
	 * Example: base 10 becomes 11 after global scaling, then 16.5 with a build multiplier of 1.5.
	 * A negative or non-finite multiplier makes the final validation throw.
	 */
	public static double getEffectiveMoveChakraCost(Entity entity, double baseCost) {
		if (entity == null) {
			throw new IllegalArgumentException("Effective move chakra cost requires an entity.");
		}
		double effectiveCost = getScaledBaseMoveCost(baseCost) * ShinobiBuildSystem.getChakraCostMultiplier(entity);
		validateChakraAmount(effectiveCost, "effective move cost");
		return effectiveCost;
	}

	/**
	 * Checks the fully scaled cost, so it agrees with what spendMoveChakra would deduct.
	 */
	public static boolean hasMoveChakra(Entity entity, double baseCost, String sourceId) {
		return hasRawChakra(entity, getEffectiveMoveChakraCost(entity, baseCost), sourceId);
	}

	public static boolean spendMoveChakra(Entity entity, double baseCost, String sourceId) {
		// The lore-event check only applies to server players; other entities pay directly.
		if (entity instanceof ServerPlayerEntity && !LoreChuninEventService.canAct((ServerPlayerEntity) entity)) {
			return false;
		}
		return spendRawChakra(entity, getEffectiveMoveChakraCost(entity, baseCost), sourceId);
	}

	/**
	 * Partial drain of a scaled cost: non-players get 0, and a player with less than the cost is
	 * emptied. Unlike drainPlayerRawChakraAmount, it does not check Tsukuyomi.
	 */
	public static double drainPlayerMoveChakraAmount(LivingEntity entity, double baseCost, String sourceId, boolean sync) {
		if (!(entity instanceof PlayerEntity)) {
			return 0.0D;
		}
		return deductPlayerRawChakraAmount(entity, getEffectiveMoveChakraCost(entity, baseCost), sourceId, sync);
	}

	/**
	 * Null or empty source ids fall back to a generic label before reaching ShinobiProfile.
	 */
	public static double getRawChakra(Entity entity, String sourceId) {
		return ShinobiProfile.getCurrentChakra(entity, sourceId == null || sourceId.isEmpty() ? "chakra operation" : sourceId);
	}

	/**
	 * Throws for an invalid amount instead of returning false.
	 */
	public static boolean hasRawChakra(Entity entity, double amount, String sourceId) {
		validateChakraAmount(amount, sourceId);
		return getRawChakra(entity, sourceId) >= amount;
	}

	public static boolean spendRawChakra(Entity entity, double amount, String sourceId) {
		return spendRawChakraInternal(entity, amount, sourceId, false);
	}

	/**
	 * Only server players can use the throttled variant, because the throttle tick is kept in
	 * their persistent data.
	 */
	public static boolean spendRawChakraThrottled(ServerPlayerEntity player, double amount, String sourceId) {
		requireServerPlayer(player, "Throttled raw chakra spend");
		return spendRawChakraInternal(player, amount, sourceId, true);
	}

	/**
	 * All-or-nothing spend of an unscaled amount. The throttled sync is used only while chakra
	 * stays positive; a spend that lands exactly on zero syncs immediately and then ends modes.
	 * Example: 30 chakra, spend 30 throttled, so next is 0, the sync goes out now and modes end.
	 */
	private static boolean spendRawChakraInternal(Entity entity, double amount, String sourceId, boolean throttledSync) {
		validateChakraAmount(amount, sourceId);
		if (amount == 0.0D) {
			return true;
		}
		double currentChakra = getRawChakra(entity, sourceId);
		if (currentChakra < amount) {
			return false;
		}
		double nextChakra = Math.max(0.0D, currentChakra - amount);
		setStoredChakra(entity, nextChakra, sourceId);
		if (throttledSync && nextChakra > 0.0D && entity instanceof ServerPlayerEntity) {
			syncRawChakraThrottled((ServerPlayerEntity) entity, sourceId);
		} else {
			syncRawChakra(entity, sourceId);
		}
		if (nextChakra <= 0.0D && entity instanceof ServerPlayerEntity) {
			deactivateModesForChakraExhaustion((ServerPlayerEntity) entity);
		}
		return true;
	}

	/**
	 * Upkeep for a running mode; returns false whenever the mode should stop.
	 */
	public static boolean spendModeUpkeep(ServerPlayerEntity player, double amount, String sourceId) {
		return spendModeUpkeepInternal(player, amount, sourceId, false);
	}

	public static boolean spendModeUpkeepThrottled(ServerPlayerEntity player, double amount, String sourceId) {
		return spendModeUpkeepInternal(player, amount, sourceId, true);
	}

	private static boolean spendModeUpkeepInternal(ServerPlayerEntity player, double amount, String sourceId,
			boolean throttledSync) {
		requireServerPlayer(player, "Mode upkeep");
		boolean paid = throttledSync
				? spendRawChakraThrottled(player, amount, sourceId)
				: spendRawChakra(player, amount, sourceId);
		// An unpaid upkeep ends all chakra modes, not only the caller's.
		if (!paid) {
			deactivateModesForChakraExhaustion(player);
			return false;
		}
		// Paying the exact remainder also returns false; for example 5 chakra with 5 upkeep leaves
		// 0, so the mode ends even though it was paid.
		if (getRawChakra(player, sourceId) <= 0.0D) {
			deactivateModesForChakraExhaustion(player);
			return false;
		}
		return true;
	}

	/**
	 * Returns false and changes nothing unless some chakra mode is active; a dojutsu alone does
	 * not trigger it. When a mode is active, all modes, Susanoo and every dojutsu end.
	 */
	public static boolean deactivateModesForChakraExhaustion(ServerPlayerEntity player) {
		requireServerPlayer(player, "Chakra exhaustion mode deactivation");
		if (!hasActiveChakraMode(player)) {
			return false;
		}
		clearActiveModes(player);
		// Susanoo is not among the modes that clearActiveModes ends, so it is ended here
		// separately.
		if (SusanooModeSystem.isActive(player)) {
			SusanooModeSystem.endActiveMode(player, true);
		}
		if (DojutsuStateSystem.isAnyDojutsuActive(player)) {
			DojutsuStateSystem.deactivateAllDojutsu(player, true);
		}
		return true;
	}

	/**
	 * Smoke form counts only while it is not dissolving; Kaguya mode counts when its active mode
	 * id is non-empty.
	 */
	private static boolean hasActiveChakraMode(ServerPlayerEntity player) {
		IburiJutsuEntities.IburiSmokeFormEntity smokeForm = IburiJutsuCastHelper.getActiveSmokeForm(player);
		return (smokeForm != null && !smokeForm.isDissolving())
				|| !KaguyaJutsuModeSystem.getActiveMode(player).isEmpty()
				|| TailedBeastModeSystem.isActive(player)
				|| SageModeSystem.isActive(player)
				|| TenseiganChakraModeSystem.isActive(player)
				|| AsuraPathJutsu.isActive(player)
				|| KageClanRuntimeSystem.isLightningChakraModeActive(player)
				|| AkimichiJutsuSystem.isMultiSizeActive(player)
				|| LeeEightGatesSystem.isOpen(player)
				|| SusanooModeSystem.isActive(player);
	}

	/**
	 * Null-safe wider check that also counts any active dojutsu.
	 */
	public static boolean hasActiveCombatMode(ServerPlayerEntity player) {
		return player != null && (hasActiveChakraMode(player) || DojutsuStateSystem.isAnyDojutsuActive(player));
	}

	/**
	 * Runs only at the END phase for server-side players in a loaded, non-client world. Chakra is
	 * read only when a mode is active, so idle players pay one cheap check per tick.
	 */
	@SubscribeEvent
	public static void onChakraExhaustionTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)
				|| event.player.field_70170_p == null || event.player.field_70170_p.field_72995_K) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		if (hasActiveChakraMode(player) && getRawChakra(player, "mode chakra exhaustion") <= 0.0D) {
			deactivateModesForChakraExhaustion(player);
		}
	}

	/**
	 * Non-players always report false rather than having their chakra checked.
	 */
	public static boolean hasPlayerRawChakra(LivingEntity entity, double amount, String sourceId) {
		if (!(entity instanceof PlayerEntity)) {
			return false;
		}
		return hasRawChakra(entity, amount, sourceId);
	}

	/**
	 * Returns true after draining whatever is available, even if that is less than the amount.
	 * Tsukuyomi-trapped players return false and lose nothing. A zero amount returns true without
	 * touching chakra.
	 */
	public static boolean drainPlayerRawChakra(LivingEntity entity, double amount, String sourceId) {
		if (!(entity instanceof PlayerEntity)) {
			return false;
		}
		validateChakraAmount(amount, sourceId);
		if (TsukuyomiFieldSystem.isTrapped(entity)) {
			return false;
		}
		if (amount == 0.0D) {
			return true;
		}
		drainPlayerRawChakraAmount(entity, amount, sourceId);
		return true;
	}

	/**
	 * Always syncs; the four-argument overload lets callers batch the sync.
	 */
	public static double drainPlayerRawChakraAmount(LivingEntity entity, double amount, String sourceId) {
		return drainPlayerRawChakraAmount(entity, amount, sourceId, true);
	}

	/**
	 * Returns the amount actually drained: 8 chakra with a drain of 12 leaves 0 and returns 8.
	 * Non-players and trapped players return 0.
	 */
	public static double drainPlayerRawChakraAmount(LivingEntity entity, double amount, String sourceId, boolean sync) {
		if (!(entity instanceof PlayerEntity)) {
			return 0.0D;
		}
		validateChakraAmount(amount, sourceId);
		if (TsukuyomiFieldSystem.isTrapped(entity)) {
			return 0.0D;
		}
		return deductPlayerRawChakraAmount(entity, amount, sourceId, sync);
	}

	/**
	 * Shared partial deduction without the player or Tsukuyomi checks.
	 */
	private static double deductPlayerRawChakraAmount(LivingEntity entity, double amount, String sourceId, boolean sync) {
		validateChakraAmount(amount, sourceId);
		if (amount == 0.0D) {
			return 0.0D;
		}
		// A stored negative value is treated as 0, so the returned drain is never negative.
		double before = Math.max(0.0D, getRawChakra(entity, sourceId));
		double nextChakra = Math.max(0.0D, before - amount);
		setStoredChakra(entity, nextChakra, sourceId);
		if (sync) {
			syncRawChakra(entity, sourceId);
		}
		if (nextChakra <= 0.0D && entity instanceof ServerPlayerEntity) {
			deactivateModesForChakraExhaustion((ServerPlayerEntity) entity);
		}
		return Math.max(0.0D, before - nextChakra);
	}

	/**
	 * Server players get the lighter self-chakra sync; any other entity goes through a full
	 * profile sync.
	 */
	public static void syncRawChakra(Entity entity, String sourceId) {
		String source = sourceId == null || sourceId.isEmpty() ? "chakra sync" : sourceId;
		if (entity instanceof ServerPlayerEntity) {
			ShinobiProfileSyncService.syncSelfChakra((ServerPlayerEntity) entity, source);
		} else {
			ProgressionSystem.syncProfile(entity, source);
		}
	}

	/**
	 * Syncs chakra immediately when a sync is due and skips further syncs for
	 * the next five ticks.
	 */
	public static void syncRawChakraThrottled(ServerPlayerEntity player, String sourceId) {
		requireServerPlayer(player, "Throttled chakra sync");
		String source = sourceId == null || sourceId.isEmpty() ? "chakra sync" : sourceId;
		// With no world the current tick reads as 0, so the throttle still works, just on a frozen
		// clock.
		long now = player.field_70170_p == null ? 0L : player.field_70170_p.func_82737_E();
		if (markChakraSyncDue(player.getPersistentData(), now, CHAKRA_SYNC_THROTTLE_TICKS)) {
			syncRawChakra(player, source);
		}
	}

	/**
	 * Removing the throttle key makes the next throttled sync go out immediately, then this call
	 * syncs at once.
	 */
	public static void flushRawChakraSync(ServerPlayerEntity player, String sourceId) {
		requireServerPlayer(player, "Chakra sync flush");
		player.getPersistentData().func_82580_o(CHAKRA_SYNC_THROTTLE_UNTIL_KEY);
		syncRawChakra(player, sourceId);
	}

	/**
	 * Returns whether a sync may go out now and, if so, records the next allowed tick. A missing
	 * key reads as Long.MIN_VALUE, so the first call always passes. Example: now 100 and interval
	 * 5 stores 105; a call at 104 returns false, and at 105 returns true and stores 110.
	 */
	static boolean markChakraSyncDue(CompoundNBT data, long now, int intervalTicks) {
		if (data == null) {
			throw new IllegalArgumentException("Chakra sync throttle requires persistent data.");
		}
		int interval = Math.max(1, intervalTicks);
		long nextAllowedTick = data.func_150297_b(CHAKRA_SYNC_THROTTLE_UNTIL_KEY, TAG_LONG)
				? data.func_74763_f(CHAKRA_SYNC_THROTTLE_UNTIL_KEY)
				: Long.MIN_VALUE;
		if (now < nextAllowedTick) {
			return false;
		}
		data.func_74772_a(CHAKRA_SYNC_THROTTLE_UNTIL_KEY, now + interval);
		return true;
	}

	/**
	 * Adds chakra up to the player's current maximum and returns the actual gain.
	 */
	public static double restorePlayerRawChakra(ServerPlayerEntity player, double amount, String sourceId) {
		if (player == null) {
			throw new IllegalArgumentException("Player chakra restore requires a server player.");
		}
		return restoreRawChakra(player, amount, ShinobiBuildSystem.getMaxChakra(player), sourceId);
	}

	/**
	 * Sets chakra to the maximum and returns the signed change.
	 */
	public static double refillPlayerRawChakra(ServerPlayerEntity player, String sourceId) {
		if (player == null) {
			throw new IllegalArgumentException("Player chakra refill requires a server player.");
		}
		return setRawChakra(player, ShinobiBuildSystem.getMaxChakra(player),
				ShinobiBuildSystem.getMaxChakra(player), sourceId);
	}

	/**
	 * Sets chakra to min(amount, max) and returns the signed change: from 40 with max 100, an
	 * amount of 150 stores 100 and returns 60, while 10 returns -30. Landing on zero ends modes.
	 */
	public static double setRawChakra(Entity entity, double amount, double maxChakra, String sourceId) {
		validateChakraAmount(amount, sourceId);
		validateChakraAmount(maxChakra, sourceId);
		double before = Math.max(0.0D, getRawChakra(entity, sourceId));
		double next = Math.min(maxChakra, amount);
		setStoredChakra(entity, next, sourceId);
		syncRawChakra(entity, sourceId);
		if (next <= 0.0D && entity instanceof ServerPlayerEntity) {
			deactivateModesForChakraExhaustion((ServerPlayerEntity) entity);
		}
		return next - before;
	}

	public static double restoreRawChakra(Entity entity, double amount, double maxChakra, String sourceId) {
		return restoreRawChakra(entity, amount, maxChakra, sourceId, true);
	}

	/**
	 * Returns the actual gain: from 90 with max 100, adding 25 stores 100 and returns 10. A stored
	 * value already above the cap is pulled down to it and reported as 0 gain. A zero amount
	 * returns at once without syncing.
	 */
	public static double restoreRawChakra(Entity entity, double amount, double maxChakra, String sourceId,
			boolean sync) {
		validateChakraAmount(amount, sourceId);
		validateChakraAmount(maxChakra, sourceId);
		if (amount == 0.0D) {
			return 0.0D;
		}
		double before = Math.max(0.0D, getRawChakra(entity, sourceId));
		double next = Math.min(maxChakra, before + amount);
		setStoredChakra(entity, next, sourceId);
		if (sync) {
			syncRawChakra(entity, sourceId);
		}
		return Math.max(0.0D, next - before);
	}

	/**
	 * Scales neutral ticks by the player's build, where negative input counts as 0. A positive
	 * result is stored as both remaining and total; otherwise the cooldown is cleared. The slot
	 * display is updated only if that slot still holds the same canonical requirement. A disabled
	 * cooldown game rule clears instead.
	 */
	public static void setModernCooldown(ServerPlayerEntity player, int slot, JutsuRequirement requirement, int neutralTicks) {
		requireServerPlayer(player, "Modern jutsu cooldown");
		requireJutsuRequirement(requirement, "Modern jutsu cooldown");
		if (JutsuCooldownGameRules.areJutsuCooldownsDisabled(player)) {
			clearRequirementCooldown(player, requirement);
			if (shouldSyncRequirementCooldownToSlot(player, slot, requirement.getId())) {
				IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
			}
			return;
		}
		int otherwiseScaled = ShinobiBuildSystem.scaleCooldownTicks(player, requirement, Math.max(0, neutralTicks));
		int scaled = otherwiseScaled;
		if (scaled > 0) {
			setRequirementCooldown(player, requirement, scaled, scaled);
			if (shouldSyncRequirementCooldownToSlot(player, slot, requirement.getId())) {
				IceeMenuNetwork.sendCombatCooldown(player, slot, scaled, scaled);
			}
		} else {
			clearRequirementCooldown(player, requirement);
			if (shouldSyncRequirementCooldownToSlot(player, slot, requirement.getId())) {
				IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
			}
		}
	}

	/**
	 * Same as setModernCooldown but the ticks are used as given, without build scaling.
	 */
	public static void setModernCooldownFixed(ServerPlayerEntity player, int slot, JutsuRequirement requirement,
			int ticks) {
		requireServerPlayer(player, "Fixed modern jutsu cooldown");
		requireJutsuRequirement(requirement, "Fixed modern jutsu cooldown");
		if (JutsuCooldownGameRules.areJutsuCooldownsDisabled(player)) {
			clearRequirementCooldown(player, requirement);
			if (shouldSyncRequirementCooldownToSlot(player, slot, requirement.getId())) {
				IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
			}
			return;
		}
		int fixed = Math.max(0, ticks);
		if (fixed > 0) {
			setRequirementCooldown(player, requirement, fixed, fixed);
			if (shouldSyncRequirementCooldownToSlot(player, slot, requirement.getId())) {
				IceeMenuNetwork.sendCombatCooldown(player, slot, fixed, fixed);
			}
		} else {
			clearRequirementCooldown(player, requirement);
			if (shouldSyncRequirementCooldownToSlot(player, slot, requirement.getId())) {
				IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
			}
		}
	}

	/**
	 * A cooldown is only sent to a slot that still holds the same canonical
	 * requirement.
	 */
	static boolean shouldSyncRequirementCooldownToSlot(Entity player, int slot, String requirementId) {
		// Slot 0 or below is a valid "no display" value that returns false; a positive slot
		// outside the valid range throws.
		if (slot <= 0) {
			return false;
		}
		if (!ShinobiBuildSystem.isValidSlot(slot)) {
			throw new IllegalArgumentException("Cooldown synchronization received invalid combat slot " + slot + ".");
		}
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalArgumentException("Cooldown synchronization requires a requirement id.");
		}
		// Compares canonical battle-bar ids, so an alias stored in the slot still matches its
		// canonical requirement.
		String assigned = JutsuRequirementRegistry.canonicalBattleBarRequirementId(
				ShinobiBuildSystem.getCombatSlot(player, slot));
		String expected = JutsuRequirementRegistry.canonicalBattleBarRequirementId(requirementId);
		return !expected.isEmpty() && expected.equals(assigned);
	}

	/**
	 * Public form always re-sends every slot holding this requirement.
	 */
	public static void setModernRequirementCooldownFixedMinimum(ServerPlayerEntity player, String requirementId,
			int ticks) {
		setModernRequirementCooldownFixedMinimum(player, requirementId, ticks, true);
	}

	/**
	 * Extends a cooldown but never shortens it. With 300 remaining and fixed 100 it stays at 300;
	 * with 40 remaining and total 200 it becomes 100 of 200; with nothing stored it becomes 100 of
	 * 100. A disabled game rule clears it. Slots are synced even when ticks is 0.
	 */
	private static void setModernRequirementCooldownFixedMinimum(ServerPlayerEntity player, String requirementId,
			int ticks, boolean syncAssignedSlots) {
		requireServerPlayer(player, "Fixed modern requirement cooldown");
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalArgumentException("Fixed modern requirement cooldown requires a requirement id.");
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalStateException("Fixed modern requirement cooldown references unregistered requirement "
					+ requirementId + ".");
		}
		int fixed = Math.max(0, ticks);
		if (JutsuCooldownGameRules.areJutsuCooldownsDisabled(player)) {
			clearRequirementCooldown(player, requirement);
		} else if (fixed > 0) {
			CooldownSnapshot existing = readRequirementCooldown(player, requirement);
			int remaining = Math.max(existing.remainingTicks, fixed);
			int total = Math.max(existing.totalTicks, remaining);
			setRequirementCooldown(player, requirement, remaining, total);
		}
		if (syncAssignedSlots) {
			syncRequirementCooldownToAssignedSlots(player, requirement);
		}
	}

	/**
	 * Single-multiplier form, which takes the build-scaled cooldown path.
	 */
	public static void finishModernChannel(ServerPlayerEntity player, String requirementId, int slot,
			int neutralCooldownTicks) {
		finishModernChannel(player, requirementId, slot, neutralCooldownTicks, 1);
	}

	/**
	 * Starts the cooldown of a finished channel and flushes the pending chakra
	 * sync.
	 */
	public static void finishModernChannel(ServerPlayerEntity player, String requirementId, int slot,
			int neutralCooldownTicks, int cooldownMultiplier) {
		// A multiplier below 1 throws; one above 1 multiplies the build-scaled ticks, with
		// multiplyExact throwing on int overflow. Example: neutral 100 scaled to 80 with
		// multiplier 3 stores a fixed 240.
		requireServerPlayer(player, "Modern jutsu channel finish");
		if (cooldownMultiplier < 1) {
			throw new IllegalArgumentException("Cooldown multiplier must be positive.");
		}
		JutsuRequirement requirement = requireRegisteredRequirement(slot, requirementId);
		if (cooldownMultiplier == 1) {
			setModernCooldown(player, slot, requirement, neutralCooldownTicks);
		} else {
			setModernCooldownFixed(player, slot, requirement,
					Math.multiplyExact(ShinobiBuildSystem.scaleCooldownTicks(player, requirement,
							neutralCooldownTicks), cooldownMultiplier));
		}
		// Flushing here sends chakra spent under the throttle during the channel, so the client
		// ends on the true value.
		flushRawChakraSync(player, "modern jutsu channel finish");
	}

	/**
	 * Moves one requirement's cooldown to a replacement player: the remaining and total carry
	 * over, or the replacement is cleared when nothing remains. The original is always cleared
	 * afterwards. Only the replacement's slots are re-synced.
	 */
	public static void transferModernRequirementCooldownAfterClone(ServerPlayerEntity original,
			ServerPlayerEntity replacement, String requirementId) {
		requireServerPlayer(original, "Modern cooldown clone source");
		requireServerPlayer(replacement, "Modern cooldown clone replacement");
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalArgumentException("Modern cooldown clone transfer requires a requirement id.");
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalStateException("Modern cooldown clone transfer references unregistered requirement "
					+ requirementId + ".");
		}
		CooldownSnapshot source = readRequirementCooldown(original, requirement);
		if (source.remainingTicks > 0) {
			setRequirementCooldown(replacement, requirement, source.remainingTicks, source.totalTicks);
		} else {
			clearRequirementCooldown(replacement, requirement);
		}
		clearRequirementCooldown(original, requirement);
		syncRequirementCooldownToAssignedSlots(replacement, requirement);
	}

	public static void clearTailedBeastCombatState(ServerPlayerEntity player) {
		requireServerPlayer(player, "Tailed Beast combat-state clear");
		CompoundNBT persistent = player.getPersistentData();
		// Edits the stored compound directly, without the sanitizing lookup, and only when a
		// compound is present.
		if (persistent.func_150297_b(COMBAT_COOLDOWNS_KEY, TAG_COMPOUND)) {
			CompoundNBT cooldowns = persistent.func_74775_l(COMBAT_COOLDOWNS_KEY);
			for (String requirementId : new String[]{
					"tailed_beast_stage_1", "tailed_beast_stage_2",
					"tailed_beast_stage_3", "tailed_beast_mode",
					"tailed_beast_chakra_mode", "tailed_beast_chakra_mode_2",
			}) {
				cooldowns.func_82580_o(requirementId);
			}
		}
		String activeLockout = JutsuLockoutSystem.getActiveLockoutRequirement(player);
		// Clears the lockout only when a Tailed Beast requirement holds it, leaving any other
		// lockout in place.
		if (TailedBeastModeSystem.isTailedBeastRequirement(activeLockout)) {
			JutsuLockoutSystem.clearJutsuLockout(player, activeLockout);
		}
		for (int slot = 1; slot <= 8; slot++) {
			if (TailedBeastModeSystem.isTailedBeastRequirement(ShinobiBuildSystem.getCombatSlot(player, slot))) {
				IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
			}
		}
		// Slot 7 is zeroed unconditionally, even when it holds no Tailed Beast id.
		IceeMenuNetwork.sendCombatCooldown(player, 7, 0, 0);
	}

	/**
	 * Broadest cancel: interrupts channels, force-ends the longer-running clan and explosion
	 * states, then ends every mode.
	 */
	public static void cancelActiveModernChannels(ServerPlayerEntity player) {
		requireServerPlayer(player, "Modern jutsu channel cancel");
		interruptActiveModernChannels(player);
		AoCollidingWave.forceEndPlayer(player);
		PretaChakraAbsorptionSystem.forceEnd(player);
		KirinCastHelper.forceEndKirin(player);
		SaiInkFlushSystem.forceEnd(player);
		LeeClanTaijutsu.forceEnd(player);
		TayuyaClanDoki.forceEnd(player);
		HyugaClanTaijutsu.forceEnd(player);
		TentenClanJutsu.forceEnd(player);
		ExplosionC4CastHelper.forceEnd(player);
		ExplosionC2DragonCastHelper.forceEnd(player);
		clearActiveModes(player);
	}

	/**
	 * Clears the owner group's jutsu before an exclusive jutsu starts. The owned-entity snapshot
	 * is taken first, before any cancel below can change what exists, and the player's own Kirin
	 * and Ink Flush are kept out of it. The snapshot's entities are cancelled last, after the
	 * per-system cleanups.
	 */
	public static void cancelForExclusiveJutsu(ServerPlayerEntity player) {
		requireServerPlayer(player, "Exclusive jutsu activation cancel");
		OwnedJutsuOwnerGroupSnapshot ownerGroup = OwnedJutsuOwnerGroupSnapshot.capture(player);
		OwnedJutsuEntityCleanup.CleanupSnapshot ownedEntities =
				OwnedJutsuEntityCleanup.snapshotOwnedActiveJutsuEntities(ownerGroup);
		ownedEntities.preserveKirinOwnedBy(player);
		ownedEntities.preserveInkFlushOwnedBy(player);
		// The owner group supplies the loaded owners, their ids and the world, so the cleanups
		// reach everything the group owns, not only the player.
		DustBeamClashService.cancelForOwners(ownerGroup.getLoadedOwners());
		ShacklingStakesStatusSystem.cancelForCasters(ownerGroup.getOwnerIds());
		ItachiAmaterasuSystem.cancelForExclusiveJutsu(ownerGroup.getWorld(), ownerGroup.getOwnerIds());
		InfernoSwordFlameControlSystem.clearForOwnerGroup(ownerGroup.getWorld(),
				ownerGroup.getLoadedOwners(), ownerGroup.getOwnerIds());
		JutsuTaskScheduler.cancelScheduledJutsu(ownerGroup.getOwnerIds());
		CombatControlStatusSystem.clearRootAndSilenceFromCasters(ownerGroup.getWorld(), ownerGroup.getOwnerIds());
		interruptActiveModernChannels(player);
		WindReleaseCastHelper.cancelBreakthroughImmediately(player);
		IceJutsuCastHelper.cancelShatteringIceSpearImmediately(player);
		AburameJutsuCastHelper.cancelKikaichuSwarm(player);
		GreatFireballCastHelper.cancelChargingProjectile(player);
		WaterDragonCastHelper.cancelChargingProjectiles(player);
		AburameJutsuCastHelper.cancelChakraDrainSwarm(player);
		NaraJutsuCastHelper.cancelActiveShadows(player);
		SixPathsJutsuCastHelper.cancelTruthSeekingShield(player);
		KaguyaJutsuCastHelper.cancelBoneSpikes(player);
		RinneganJutsuCastHelper.cancelAlmightyPushCharge(player);
		ownedEntities.cancel();
	}

	/**
	 * Stops in-progress channels, charges and held casts without ending modes;
	 * cancelActiveModernChannels and cancelForExclusiveJutsu both build on it.
	 */
	public static void interruptActiveModernChannels(ServerPlayerEntity player) {
		requireServerPlayer(player, "Modern jutsu channel interrupt");
		AsuraPathJutsu.stopBarrage(player);
		WindReleaseCastHelper.stopBreakthroughChannel(player);
		HyugaJutsuCastHelper.stopAirPalmStance(player);
		KekkeiJutsuCastHelper.stopAllActiveChannels(player);
		IceJutsuCastHelper.stopAllActiveIce(player);
		AburameJutsuCastHelper.stopKikaichuSwarm(player);
		KaguyaJutsuCastHelper.stopFingerBullets(player);
		UzumakiRasenshuriken.cancelAll(player);
		UzumakiJutsuCastHelper.forceEndRasengan(player);
		UzumakiJutsuCastHelper.forceEndHealBite(player);
		UzumakiJutsuCastHelper.forceEndUzumakiChains(player);
		ChidoriJutsuCastHelper.forceEndChidori(player);
		ChidoriCurrentJutsuCastHelper.forceEndCurrent(player);
		ChidoriSpearJutsuCastHelper.forceEndSpear(player);
		ItachiAmaterasuSystem.forceStopPlayer(player);
		AmaterasuFlameControlSystem.cancelPlayerTornado(player);
		UzumakiJutsuCastHelper.forceEndShadowClones(player);
		ScorchJutsuCastHelper.stopAllActiveScorch(player);
		LavaJutsuCastHelper.stopAllActiveLava(player);
		TenseiganRebirthJutsuCastHelper.cancelAllImmediately(player);
		AkimichiJutsuSystem.cancelChargeAndHumanBoulder(player);
		RinneganJutsuCastHelper.cancelAlmightyPushCharge(player);
		ExplosionC3CastHelper.cancelAim(player);
		SusanooWeaponActionSystem.cancel(player);
		KurenaiGenjutsuCastHelper.interrupt(player);
		InuzukaClanJutsu.interrupt(player);
		TayuyaClanSoundChains.interrupt(player);
		TayuyaClanDoki.interrupt(player);
		LeeClanTaijutsu.interrupt(player);
		HyugaClanTaijutsu.interrupt(player);
		TentenClanJutsu.interrupt(player);
		AoCollidingWave.interruptPlayer(player);
	}

	/**
	 * Each system ends its mode unless it matches the allowed id; an empty id ends them all.
	 * Susanoo and dojutsu are not covered here.
	 */
	public static void clearOtherActiveModes(ServerPlayerEntity player, String allowedRequirementId) {
		requireServerPlayer(player, "Active mode clear");
		AsuraPathJutsu.forceEndUnless(player, allowedRequirementId);
		IburiJutsuCastHelper.forceEndSmokeFormUnless(player, allowedRequirementId);
		KaguyaJutsuCastHelper.forceEndKaguyaModeUnless(player, allowedRequirementId);
		TailedBeastModeSystem.forceEndUnless(player, allowedRequirementId);
		SageModeSystem.forceEndUnless(player, allowedRequirementId);
		TenseiganChakraModeSystem.forceEndUnless(player, allowedRequirementId);
		KageClanRuntimeSystem.forceEndLightningModeUnless(player, allowedRequirementId);
		AkimichiJutsuSystem.forceEndMultiSizeUnless(player, allowedRequirementId);
		LeeEightGatesSystem.forceEndUnless(player, allowedRequirementId);
	}

	public static void clearActiveModes(ServerPlayerEntity player) {
		clearOtherActiveModes(player, "");
	}

	/**
	 * Returns a held or charged attack slot to idle before the shared hotbar
	 * cursor changes.
	 */
	private static void settleHeldCastsForHotbarSwitch(ServerPlayerEntity player) {
		// These three are ended outright; the slot loop then releases whatever each jutsu slot
		// holds.
		PretaChakraAbsorptionSystem.forceEnd(player);
		ExplosionC3CastHelper.cancelAim(player);
		YamatoWoodLockingWallCastHelper.cancelWoodLockingWallForLifecycle(player);
		// Every assigned, registered jutsu slot 1 to 6 gets a release and animation 2 whether or
		// not it was held, so handlers must accept a release with no matching press. Unregistered
		// ids are skipped silently.
		for (int slot = 1; slot <= 6; slot++) {
			String requirementId = ShinobiBuildSystem.getCombatSlot(player, slot);
			if (requirementId.isEmpty()) {
				continue;
			}
			JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
			if (requirement == null) {
				continue;
			}
			if (isBreakthroughRequirement(requirement)) {
				WindReleaseCastHelper.stopBreakthroughChannel(player);
			} else {
				JutsuCastHandler handler = JutsuCastRegistry.get(requirement.getId());
				if (handler != null) {
					handler.onRelease(new JutsuCastContext(player, slot, requirement));
				}
			}
			IceeMenuNetwork.sendCombatSlotAnimation(player, slot, 2);
		}
	}

	/**
	 * Preta absorption bound to this slot ends unless the incoming id is absorption itself. The
	 * wall ends only when it is leaving the slot, so re-assigning the wall to its own slot keeps
	 * it up. The clear paths pass an empty id, which ends both.
	 */
	private static void dismissWoodLockingWallForSlotMutation(ServerPlayerEntity player, int slot,
			String replacementRequirementId) {
		if (PretaChakraAbsorptionSystem.getActiveSlot(player) == slot
				&& !"rinnegan_chakra_absorption".equals(replacementRequirementId)) {
			PretaChakraAbsorptionSystem.forceEnd(player);
		}
		String outgoing = ShinobiBuildSystem.getCombatSlot(player, slot);
		if ("wood_locking_wall".equals(outgoing) && !outgoing.equals(replacementRequirementId)) {
			YamatoWoodLockingWallCastHelper.cancelWoodLockingWallForLifecycle(player);
		}
	}

	/**
	 * Gives the requirement in the given slot at least the hotbar switch
	 * cooldown, without syncing the assigned slots.
	 */
	private static void applyIncomingHotbarModeCooldown(ServerPlayerEntity player, int slot) {
		// Passes false for slot syncing, so the client display is left to the caller.
		String requirementId = ShinobiBuildSystem.getCombatSlot(player, slot);
		if (!requirementId.isEmpty()) {
			setModernRequirementCooldownFixedMinimum(player, requirementId,
					HOTBAR_SWITCH_MODE_COOLDOWN_TICKS, false);
		}
	}

	/**
	 * Rebuilds the display for all eight slots; empty or unregistered slots are zeroed.
	 */
	public static void syncActiveCombatCooldowns(ServerPlayerEntity player) {
		requireServerPlayer(player, "Active combat cooldown sync");
		for (int slot = 1; slot <= 8; slot++) {
			String requirementId = ShinobiBuildSystem.getCombatSlot(player, slot);
			if (requirementId.isEmpty()) {
				IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
				continue;
			}
			JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
			if (requirement == null) {
				IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
			} else {
				syncRequirementCooldownToSlot(player, slot, requirement);
			}
		}
	}

	/**
	 * Untracked slots always pass; tracked ones ask the burnout system whether this cast may
	 * start.
	 */
	private static boolean passBurnoutGate(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
		return !tracksBurnout(player, slot, requirement) || JutsuBurnoutSystem.tryBeginCast(player, slot);
	}

	private static void recordBurnoutSuccess(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
		if (tracksBurnout(player, slot, requirement)) {
			JutsuBurnoutSystem.recordSuccessfulCast(player, slot);
		}
	}

	/**
	 * Tracks only jutsu-type requirements that are not Susanoo equipment, in slots that the
	 * burnout system tracks.
	 */
	private static boolean tracksBurnout(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
		return requirement != null
				&& "jutsu".equals(requirement.getSlotType())
				&& !SusanooWeaponRegistry.isEquipmentRequirement(player, requirement.getId())
				&& JutsuBurnoutSystem.shouldTrackSlot(slot);
	}

	private static boolean isShadowCloneRequirement(JutsuRequirement requirement) {
		return requirement != null && "naruto_uzumaki_multi_shadow_clone".equals(requirement.getId());
	}

	/**
	 * Runs a registered handler's press after the cooldown, burnout and input-guard gates, then
	 * records success. No cooldown is written here, so the handler is responsible for it. The
	 * input stack guard is checked and then started before onPress.
	 */
	private static boolean useModernSlot(ServerPlayerEntity player, int slot, JutsuRequirement requirement,
										 JutsuCastHandler handler) {
		if (requirement == null || handler == null) {
			throw new IllegalStateException("Combat slot " + slot + " is missing a registered jutsu executor.");
		}

		if (DeepForestAreaControlSystem.shouldRejectCast(player, requirement.getId())) {
			send(player, DeepForestAreaControlSystem.blockedCastMessage());
			return false;
		}

		// With clones already out, this press is a clone command. The requirement cooldown,
		// burnout and generic cast sound are skipped. The command cooldown only blocks when mature
		// clones exist, and it is shown against a fixed total of 200.
		if ("naruto_uzumaki_multi_shadow_clone".equals(requirement.getId())
				&& ShadowCloneJutsuService.hasActiveClones(player)) {
			int commandCooldown = ShadowCloneJutsuService.getCommandCooldownRemainingTicks(player);
			if (commandCooldown > 0 && ShadowCloneJutsuService.hasMatureClones(player)) {
				IceeMenuNetwork.sendCombatCooldown(player, slot, commandCooldown, 200);
				send(player, "Shadow clone command is still on cooldown.");
				return false;
			}
			if (!JutsuLockoutSystem.passInputStackGuard(player, true)) {
				return false;
			}
			JutsuLockoutSystem.startInputStackGuard(player);
			JutsuCastContext context = new JutsuCastContext(player, slot, requirement);
			boolean invoked = handler.onPress(context);
			if (!invoked && !context.shouldSuppressFailureMessage()) {
				send(player, "Could not cast " + displayName(player, requirement) + ".");
			}
			if (invoked) {
				TailedBeastHuntActivity.active(player);
				EngagementActivityTracker.recordSuccessfulServerAction(player, "jutsu", requirement.getId());
				JutsuCastHistory.record(player, requirement.getId());
			}
			return invoked;
		}

		// A press that continues an Amaterasu flame-control state skips the cooldown read, burnout
		// and all success bookkeeping.
		boolean continuingAmaterasu = "sasuke_uchiha_amaterasu_flame_control".equals(requirement.getId())
				&& AmaterasuFlameControlSystem.hasContinuationStateForInput(player);
		// Susanoo equipment also bypasses the requirement cooldown check.
		if (!continuingAmaterasu
				&& !SusanooWeaponRegistry.isEquipmentRequirement(player, requirement.getId())) {
			CooldownSnapshot requirementCooldown = readRequirementCooldown(player, requirement);
			if (requirementCooldown.remainingTicks > 0) {
				IceeMenuNetwork.sendCombatCooldown(player, slot, requirementCooldown.remainingTicks,
						requirementCooldown.totalTicks);
				return false;
			}
		}

		// A shadow clone cast with no clones out still respects its cooldown but does not count
		// toward burnout.
		boolean shadowClone = isShadowCloneRequirement(requirement);
		if (!continuingAmaterasu && !shadowClone && !passBurnoutGate(player, slot, requirement)) {
			return false;
		}
		if (!JutsuLockoutSystem.passInputStackGuard(player, true)) {
			return false;
		}
		JutsuLockoutSystem.startInputStackGuard(player);
		JutsuCastContext context = new JutsuCastContext(player, slot, requirement);
		boolean invoked = handler.onPress(context);
		// A handler can suppress the generic failure message when it has already explained the
		// failure itself.
		if (!invoked && !context.shouldSuppressFailureMessage()) {
			send(player, "Could not cast " + displayName(player, requirement) + ".");
		}
		if (invoked && !continuingAmaterasu) {
			TailedBeastHuntActivity.active(player);
			EngagementActivityTracker.recordSuccessfulServerAction(player, "jutsu", requirement.getId());
			JutsuCastHistory.record(player, requirement.getId());
			playGenericCastSoundIfNeeded(player, requirement);
			if (!shadowClone) {
				recordBurnoutSuccess(player, slot, requirement);
			}
		}
		return invoked;
	}

	/**
	 * Breakthrough's own cast path. Unlike useModernSlot, it writes the requirement's cooldown
	 * itself on success and sends slot animation 1, against the 2 sent on release. The failure
	 * message is always sent.
	 */
	private static boolean useBreakthroughChannelSlot(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
		if (requirement == null) {
			throw new IllegalStateException("Combat slot " + slot + " is missing the Breakthrough jutsu requirement.");
		}

		if (DeepForestAreaControlSystem.shouldRejectCast(player, requirement.getId())) {
			send(player, DeepForestAreaControlSystem.blockedCastMessage());
			return false;
		}

		if (!isSlotCompatible(slot, requirement)) {
			send(player, displayName(player, requirement) + " no longer matches this combat slot type.");
			return false;
		}

		if (!JutsuRequirementHelper.canUse(player, requirement.getId(), true)) {
			return false;
		}

		CooldownSnapshot requirementCooldown = readRequirementCooldown(player, requirement);
		if (requirementCooldown.remainingTicks > 0) {
			IceeMenuNetwork.sendCombatCooldown(player, slot, requirementCooldown.remainingTicks, requirementCooldown.totalTicks);
			return false;
		}
		if (!passBurnoutGate(player, slot, requirement)) {
			return false;
		}
		if (!JutsuLockoutSystem.passInputStackGuard(player, true)) {
			return false;
		}
		JutsuLockoutSystem.startInputStackGuard(player);

		boolean invoked = WindReleaseCastHelper.castBreakthroughCombatBar(player);
		if (!invoked) {
			send(player, "Could not cast " + displayName(player, requirement) + ".");
		}
		if (invoked) {
			TailedBeastHuntActivity.active(player);
			EngagementActivityTracker.recordSuccessfulServerAction(player, "jutsu", requirement.getId());
			JutsuCastHistory.record(player, requirement.getId());
			setModernCooldown(player, slot, requirement, requirement.getCooldownTicks());
			playGenericCastSoundIfNeeded(player, requirement);
			IceeMenuNetwork.sendCombatSlotAnimation(player, slot, 1);
			recordBurnoutSuccess(player, slot, requirement);
		}
		return invoked;
	}

	/**
	 * Returns null for an empty slot and throws for an unregistered id.
	 */
	private static JutsuRequirement getSlotRequirement(ServerPlayerEntity player, int slot) {
		requireServerPlayer(player, "Combat slot requirement lookup");
		String requirementId = ShinobiBuildSystem.getCombatSlot(player, slot);
		return requirementId.isEmpty() ? null : requireRegisteredRequirement(slot, requirementId);
	}

	private static JutsuRequirement requireRegisteredRequirement(int slot, String requirementId) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalArgumentException("Missing jutsu requirement id for combat slot " + slot + ".");
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalStateException("Combat slot " + slot + " points to unregistered jutsu requirement id: " + requirementId);
		}
		return requirement;
	}

	/**
	 * Rock Armor blocks its own recast while active. Otherwise only a live lockout, after stale
	 * ones are pruned, can block, and JutsuLockoutSystem decides which ids it blocks.
	 */
	private static boolean isBlockedByActiveJutsuLockout(ServerPlayerEntity player, String requirementId) {
		if ("earth_release_rock_armor".equals(requirementId) && RockArmorSystem.isActive(player)) {
			send(player, "Rock Armor is already active.");
			return true;
		}
		String activeRequirement = getLiveExclusiveJutsuLockoutRequirement(player);
		if (activeRequirement.isEmpty()) {
			return false;
		}
		if (!JutsuLockoutSystem.blocksJutsu(player, requirementId)) {
			return false;
		}
		JutsuLockoutSystem.sendActiveLockoutMessage(player);
		return true;
	}

	public static boolean hasLiveExclusiveJutsuLockout(ServerPlayerEntity player) {
		requireServerPlayer(player, "Live exclusive jutsu lockout check");
		return !getLiveExclusiveJutsuLockoutRequirement(player).isEmpty();
	}

	/**
	 * Any id other than the one holding a live lockout is blocked; the holder itself is allowed.
	 * An empty id throws.
	 */
	public static boolean blocksJutsuForLiveExclusiveLockout(ServerPlayerEntity player, String requestedRequirementId) {
		if (requestedRequirementId == null || requestedRequirementId.isEmpty()) {
			throw new IllegalArgumentException("Live exclusive jutsu lockout check requires a requirement id.");
		}
		String activeRequirement = getLiveExclusiveJutsuLockoutRequirement(player);
		return !activeRequirement.isEmpty() && !activeRequirement.equals(requestedRequirementId);
	}

	/**
	 * Returns the active lockout requirement, clearing the lockout first when
	 * the jutsu that holds it is no longer live.
	 */
	private static String getLiveExclusiveJutsuLockoutRequirement(ServerPlayerEntity player) {
		requireServerPlayer(player, "Live exclusive jutsu lockout lookup");
		String activeRequirement = JutsuLockoutSystem.getActiveLockoutRequirement(player);
		// Each check pairs a lockout id with the runtime state that keeps it alive; a lockout
		// whose state has ended is cleared here and reported as no lockout, so a lost cleanup
		// cannot lock the player out.
		if (("ice_demonic_ice_mirrors".equals(activeRequirement)
				&& !IceJutsuCastHelper.hasActiveDemonicIceMirrors(player))) {
			JutsuLockoutSystem.clearJutsuLockout(player, activeRequirement);
			return "";
		}
		if (("sai_super_beast_scroll_lion".equals(activeRequirement) && !SaiLionCastHelper.hasActiveScroll(player))) {
			JutsuLockoutSystem.clearJutsuLockout(player, activeRequirement);
			return "";
		}
		if (LeeClanTaijutsu.isStaleLockout(player, activeRequirement)) {
			JutsuLockoutSystem.clearJutsuLockout(player, activeRequirement);
			return "";
		}
		if (TentenClanJutsu.isStaleLockout(player, activeRequirement)) {
			JutsuLockoutSystem.clearJutsuLockout(player, activeRequirement);
			return "";
		}
		if (HyugaClanTaijutsu.isStaleLockout(player, activeRequirement)) {
			JutsuLockoutSystem.clearJutsuLockout(player, activeRequirement);
			return "";
		}
		if ("inuzuka_clan_fang_over_fang".equals(activeRequirement)
				&& !FangOverFangDrill.isOwnerDrilling(player)) {
			JutsuLockoutSystem.clearJutsuLockout(player, activeRequirement);
			return "";
		}
		if ("kurenai_tree_binding_death".equals(activeRequirement)
				&& !KurenaiGenjutsuCastHelper.isVanished(player)) {
			JutsuLockoutSystem.clearJutsuLockout(player, activeRequirement);
			return "";
		}
		if ("water_release_colliding_wave".equals(activeRequirement)
				&& !NatureStoryPortCastHelper.hasLiveWaveVortex(player)) {
			JutsuLockoutSystem.clearJutsuLockout(player, activeRequirement);
			return "";
		}
		return activeRequirement;
	}

	/**
	 * Only the three stages and full beast mode toggle off, and only while the Tailed Beast mode
	 * is active; the chakra-mode ids are not included.
	 */
	private static boolean isTailedBeastCloakDeactivation(ServerPlayerEntity player, String requirementId) {
		return ("tailed_beast_stage_1".equals(requirementId)
				|| "tailed_beast_stage_2".equals(requirementId)
				|| "tailed_beast_stage_3".equals(requirementId)
				|| "tailed_beast_mode".equals(requirementId))
				&& TailedBeastModeSystem.isActive(player);
	}

	/** Requirements that can still be cast while jutsu are silenced. */
	static boolean canCastWhileJutsuSilenced(String requirementId) {
		return UchihaJutsuCastHelper.isCrowGenjutsuRequirement(requirementId)
				|| "boil_steam_explosion".equals(requirementId)
				|| "wood_locking_wall".equals(requirementId);
	}

	/**
	 * Ids whose press ends or downgrades a running mode. useSlot uses this to let the press skip
	 * the blocking checks and route it to endActiveModeToggle.
	 */
	private static boolean isActiveModeDeactivation(ServerPlayerEntity player, String requirementId) {
		return ("rinnegan_asura_mode".equals(requirementId) && AsuraPathJutsu.isActive(player))
				|| isTailedBeastCloakDeactivation(player, requirementId)
				|| SageModeSystem.isActiveMode(player, requirementId)
				|| ("tenseigan_chakra_mode".equals(requirementId) && TenseiganChakraModeSystem.isActive(player))
				|| ("kage_lightning_chakra_mode".equals(requirementId)
						&& KageClanRuntimeSystem.isLightningChakraModeActive(player))
				|| SusanooModeSystem.isNextPressDismissal(player, requirementId)
				|| SusanooModeSystem.isNextPressDowngrade(player, requirementId)
				|| ("akimichi_multi_size_technique".equals(requirementId) && AkimichiJutsuSystem.isMultiSizeActive(player))
				|| LeeEightGatesSystem.isActiveGate(player, requirementId)
				|| ("wood_locking_wall".equals(requirementId)
						&& YamatoWoodLockingWallCastHelper.hasActiveWoodLockingWall(player));
	}

	/** Ice Mirrors is currently the only exclusive jutsu. */
	private static boolean isExclusiveJutsuRequirement(String requirementId) {
		return "ice_demonic_ice_mirrors".equals(requirementId);
	}

	/**
	 * True only while the mirrors are actually up, so the first press casts and a later press ends
	 * them.
	 */
	private static boolean isExclusiveJutsuDeactivation(ServerPlayerEntity player, String requirementId) {
		return isExclusiveJutsuRequirement(requirementId) && IceJutsuCastHelper.hasActiveDemonicIceMirrors(player);
	}

	/**
	 * Ending Ice Mirrors goes through the same handler's onPress; a missing handler throws here,
	 * whereas the cast path only sends a message.
	 */
	private static boolean endExclusiveJutsuToggle(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
		JutsuCastHandler handler = JutsuCastRegistry.get(requirement.getId());
		if (handler == null) {
			throw new IllegalStateException("Exclusive jutsu deactivation is missing its combat handler: "
					+ requirement.getId());
		}
		return handler.onPress(new JutsuCastContext(player, slot, requirement));
	}

	/**
	 * Branch order follows isActiveModeDeactivation, except that a Susanoo downgrade is tested
	 * before dismissal, so a press that qualifies for both downgrades. The Kage and wall branches
	 * do not recheck active state, relying on useSlot only calling here after the check passed.
	 * Returns false if no branch matches.
	 */
	private static boolean endActiveModeToggle(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
		String requirementId = requirement == null ? "" : requirement.getId();
		if ("rinnegan_asura_mode".equals(requirementId) && AsuraPathJutsu.isActive(player)) {
			return AsuraPathJutsu.endMode(player);
		}
		if (isTailedBeastCloakDeactivation(player, requirementId)) {
			return TailedBeastModeSystem.endActiveMode(player, true);
		}
		if (SageModeSystem.isActiveMode(player, requirementId)) {
			return SageModeSystem.endActiveMode(player, true);
		}
		if ("tenseigan_chakra_mode".equals(requirementId) && TenseiganChakraModeSystem.isActive(player)) {
			return TenseiganChakraModeSystem.endActiveMode(player, true);
		}
		if ("kage_lightning_chakra_mode".equals(requirementId)) {
			return KageClanRuntimeSystem.endActiveLightningMode(player);
		}
		if (SusanooModeSystem.isNextPressDowngrade(player, requirementId)) {
			JutsuCastHandler handler = JutsuCastRegistry.get(requirementId);
			if (handler == null) {
				throw new IllegalStateException("Susanoo downgrade is missing its combat handler.");
			}
			return handler.onPress(new JutsuCastContext(player, slot, requirement));
		}
		if (SusanooModeSystem.isNextPressDismissal(player, requirementId)) {
			return SusanooModeSystem.endActiveMode(player, true);
		}
		if ("akimichi_multi_size_technique".equals(requirementId)
				&& AkimichiJutsuSystem.isMultiSizeActive(player)) {
			return AkimichiJutsuSystem.endActiveMultiSize(player, true);
		}
		if (LeeEightGatesSystem.isActiveGate(player, requirementId)) {
			return LeeEightGatesSystem.closeGate(player, true);
		}
		if ("wood_locking_wall".equals(requirementId)) {
			return YamatoWoodLockingWallCastHelper.stopWoodLockingWall(player);
		}
		return false;
	}

	private static boolean isBreakthroughRequirement(JutsuRequirement requirement) {
		return requirement != null && "wind_release_breakthrough".equals(requirement.getId());
	}

	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		if (player == null) {
			throw new IllegalArgumentException(source + " requires a server player.");
		}
	}

	/**
	 * True for a non-null player in a loaded, non-client world who is alive and not marked
	 * removed.
	 */
	private static boolean isLiveCombatPlayer(ServerPlayerEntity player) {
		return player != null
				&& player.field_70170_p != null
				&& !player.field_70170_p.field_72995_K
				&& player.func_70089_S()
				&& !player.field_70128_L;
	}

	private static void requireJutsuRequirement(JutsuRequirement requirement, String source) {
		if (requirement == null) {
			throw new IllegalArgumentException(source + " requires a jutsu requirement.");
		}
	}

	/**
	 * Also rejects a requirement whose id is null or empty, so cooldown keys are never blank.
	 */
	private static void requireRequirementId(JutsuRequirement requirement, String source) {
		requireJutsuRequirement(requirement, source);
		if (requirement.getId() == null || requirement.getId().isEmpty()) {
			throw new IllegalArgumentException(source + " requires a jutsu requirement id.");
		}
	}

	/**
	 * The listed ids, Lee clan moves and base Sharingan requirements get no generic cast sound
	 * from here.
	 */
	private static void playGenericCastSoundIfNeeded(ServerPlayerEntity player, JutsuRequirement requirement) {
		if (requirement != null && !suppressesGenericCastSound(requirement.getId())) {
			JutsuSoundHelper.playGenericJutsuCast(player);
		}
	}

	private static boolean suppressesGenericCastSound(String requirementId) {
		return "byakugan".equals(requirementId)
				|| LeeClanMath.isLeeClanMove(requirementId)
				|| "hyuga_revolving_heaven".equals(requirementId)
				|| "hyuga_sixty_four_palms".equals(requirementId)
				|| "tenten_weapon_scroll".equals(requirementId)
				|| "tenten_twin_rising_dragons".equals(requirementId)
				|| "hyuga_byakugan_activate".equals(requirementId)
				|| "sage_art_frog_call".equals(requirementId)
				|| "sage_gamakichi_summon".equals(requirementId)
				|| "sage_wood_golem_summon".equals(requirementId)
				|| "sage_gamabunta_summon".equals(requirementId)
				|| "sage_dragon_summon".equals(requirementId)
				|| "sage_manda_summon".equals(requirementId)
				|| "rinnegan_universal_pull".equals(requirementId)
				|| "rinnegan_almighty_push".equals(requirementId)
				|| "sasuke_uchiha_chidori".equals(requirementId) || "sasuke_uchiha_chidori_current".equals(requirementId)
				|| "sasuke_uchiha_chidori_spear".equals(requirementId)
				|| "sasuke_uchiha_kirin".equals(requirementId) || UchihaJutsuCastHelper.isBaseSharinganRequirement(requirementId)
				|| "naruto_uzumaki_rasenshuriken".equals(requirementId) || "naruto_uzumaki_rasengan".equals(requirementId)
				|| "fire_phoenix_flower".equals(requirementId) || "fire_great_fireball".equals(requirementId)
				|| "fire_destroyer_flame".equals(requirementId)
				|| "asuma_saru_flint_yagura".equals(requirementId)
				|| "asuma_saru_ash_pile_burning".equals(requirementId)
				|| "earth_release_earth_spikes".equals(requirementId)
				|| "lightning_release_lightning_ball".equals(requirementId) || "lightning_release_static_force".equals(requirementId)
				|| "water_release_shark_bullet".equals(requirementId) || "water_release_water_dragon".equals(requirementId)
				|| "wind_release_vacuum_wave".equals(requirementId) || "wind_release_breakthrough".equals(requirementId)
				|| "storm_release_laser_circus".equals(requirementId) || "storm_release_black_hunting".equals(requirementId)
				|| "mud_release_bedrock_coffin".equals(requirementId)
				|| "mud_release_mudslide".equals(requirementId)
				|| "clay_release_c1_birds".equals(requirementId)
				|| "clay_release_c1_spiders".equals(requirementId)
				|| "clay_release_c2_dragon".equals(requirementId)
				|| "chinoike_blood_dragon".equals(requirementId)
				|| "chinoike_exploding_human".equals(requirementId)
				|| "crystal_release_shuriken_wild_dance".equals(requirementId)
				|| "crystal_release_crimson_fruit".equals(requirementId)
				|| "black_lightning_thunder_cloud_inner_wave".equals(requirementId)
				|| "black_lightning_lightning_bolt".equals(requirementId)
				|| "itachi_amatersu_fireball".equals(requirementId)
				|| "sasuke_uchiha_amatersu_fireball".equals(requirementId)
				|| "itachi_shackling_stakes".equals(requirementId)
				|| "sasuke_uchiha_flame_control".equals(requirementId)
				|| "sasuke_uchiha_amaterasu_flame_control".equals(requirementId)
				|| "obito_kamui".equals(requirementId)
				|| "hatake_kamui".equals(requirementId)
				|| "s_06_p_naruto_six_path_cycle".equals(requirementId)
				|| "s_06_p_obito_truth_seeking_blast".equals(requirementId)
				|| "s_06_p_obito_truth_seeking_shield".equals(requirementId)
				|| "tsuchigumo_fury".equals(requirementId) || "tsuchigumo_creation_of_heaven_and_earth".equals(requirementId)
				|| "akimichi_multi_size_technique".equals(requirementId) || "akimichi_human_boulder".equals(requirementId)
				|| "kaguya_otsutsuki_ash_killing_bone".equals(requirementId)
				|| "kaguya_otsutsuki_yomotsu_hirasaka".equals(requirementId)
				|| "kaguya_otsutsuki_rabbit_hair_needle".equals(requirementId)
				|| "nara_shadow_possession".equals(requirementId)
				|| "nara_shadow_strangle".equals(requirementId);
	}

	/**
	 * Stops at the first missing unlock and names only that one. A null unlock entry or an invalid
	 * unlock id throws instead.
	 */
	private static boolean areUseUnlocksDone(ServerPlayerEntity player, JutsuRequirement requirement, boolean notify) {
		requireServerPlayer(player, "Jutsu unlock check");
		requireJutsuRequirement(requirement, "Jutsu unlock check");
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			String unlockId = requireUseUnlockId(unlock, requirement);
			if (!ShinobiUnlockService.hasUnlock(player, unlockId)) {
				if (notify) {
					send(player, displayName(player, requirement) + " requires "
							+ JutsuRequirementHelper.getCleanUnlockLabel(unlock) + ".");
				}
				return false;
			}
		}
		return true;
	}

	private static String requireUseUnlockId(JutsuRequirement.UnlockRequirement unlock, JutsuRequirement requirement) {
		if (unlock == null) {
			throw new IllegalStateException("Jutsu requirement '" + requirement.getId() + "' contains a null use unlock.");
		}
		String unlockId = unlock.getId();
		ShinobiProfile.validateId(unlockId, "jutsu use unlock");
		return unlockId;
	}

	/**
	 * Only jutsu-type requirements outside the "archived_clan" category need a tree node; all
	 * others pass.
	 */
	private static boolean isTreeNodeUnlocked(ServerPlayerEntity player, JutsuRequirement requirement, boolean notify) {
		requireServerPlayer(player, "Jutsu tree node check");
		requireJutsuRequirement(requirement, "Jutsu tree node check");
		if (!requiresJutsuTreeNode(requirement)) {
			return true;
		}
		if (JutsuTreeSystem.isRequirementNodeUnlocked(player, requirement.getId())) {
			return true;
		}
		if (notify) {
			send(player, displayName(player, requirement) + " locked: unlock "
					+ JutsuTreeSystem.getRequirementNodeDisplayName(requirement.getId()) + " in the jutsu tree first.");
		}
		return false;
	}

	private static boolean requiresJutsuTreeNode(JutsuRequirement requirement) {
		return requirement != null
				&& "jutsu".equals(requirement.getSlotType())
				&& !"archived_clan".equals(requirement.getCategory());
	}

	/**
	 * Slots 1 to 6 take jutsu, 7 takes a mode and 8 takes a dojutsu; any other slot number matches
	 * nothing.
	 */
	private static boolean isSlotCompatible(int slot, JutsuRequirement requirement) {
		if (slot >= 1 && slot <= 6) {
			return "jutsu".equals(requirement.getSlotType());
		}
		if (slot == 7) {
			return "mode".equals(requirement.getSlotType());
		}
		if (slot == 8) {
			return "dojutsu".equals(requirement.getSlotType());
		}
		return false;
	}

	/**
	 * Label used in assignSlot's wrong-slot message; anything that is not a mode or dojutsu is
	 * called Jutsu.
	 */
	private static String getExpectedSlotLabel(JutsuRequirement requirement) {
		if ("mode".equals(requirement.getSlotType())) {
			return "Mode";
		}
		if ("dojutsu".equals(requirement.getSlotType())) {
			return "Dojutsu";
		}
		return "Jutsu";
	}

	/**
	 * Matches the exact stored id, not its canonical form. Each duplicate slot gets the same
	 * teardown as a clear, then an empty stored value and a zeroed display.
	 */
	private static void clearDuplicateAssignments(ServerPlayerEntity player, int targetSlot, String requirementId) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalArgumentException("Duplicate combat-slot cleanup requires a jutsu requirement id.");
		}
		for (int slot = 1; slot <= 8; slot++) {
			if (slot != targetSlot && requirementId.equals(ShinobiBuildSystem.getCombatSlot(player, slot))) {
				dismissWoodLockingWallForSlotMutation(player, slot, "");
				SusanooModeSystem.dismissForSlotMutation(player, slot, "");
				SusanooWeaponActionSystem.cancelForSlotMutation(player, slot);
				ShinobiBuildSystem.clearCombatSlot(player, slot);
				IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
			}
		}
	}

	/**
	 * Breakthrough is excluded because WindReleaseCastHelper drives it rather than the cast
	 * registry.
	 */
	private static boolean requiresRegisteredExecutor(JutsuRequirement requirement) {
		return requirement != null
				&& requirement.isImplemented()
				&& !requirement.isPlaceholder()
				&& !"none".equals(requirement.getSlotType())
				&& !isBreakthroughRequirement(requirement);
	}

	/**
	 * Susanoo weapon ids (stage not 0) fail when the player cannot use a slot of that stage. Then
	 * a null, unimplemented or placeholder requirement fails; a null one gets no message.
	 */
	private static boolean isPlayerCastable(JutsuRequirement requirement, ServerPlayerEntity player, boolean notify) {
		int weaponStage = requirement == null ? 0 : SusanooWeaponRegistry.stageForRequirement(requirement.getId());
		if (weaponStage != 0 && !SusanooWeaponRegistry.canPurchaseSlot(player, weaponStage)) {
			if (notify) {
				send(player, "Coming Soon: this Susanoo type does not yet have a Stage "
						+ weaponStage + " weapon.");
			}
			return false;
		}
		if (requirement == null || !requirement.isImplemented() || requirement.isPlaceholder()) {
			if (notify && requirement != null) {
				send(player, displayName(player, requirement) + " is a placeholder and is not yet castable.");
			}
			return false;
		}
		return true;
	}

	private static void syncRequirementCooldownToSlot(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
		CooldownSnapshot cooldown = readRequirementCooldown(player, requirement);
		IceeMenuNetwork.sendCombatCooldown(player, slot, cooldown.remainingTicks, cooldown.totalTicks);
	}

	/**
	 * Updates every slot whose canonical battle-bar id equals this requirement's id, so aliases of
	 * the id refresh too.
	 */
	private static void syncRequirementCooldownToAssignedSlots(ServerPlayerEntity player, JutsuRequirement requirement) {
		for (int slot = 1; slot <= 8; slot++) {
			String assigned = JutsuRequirementRegistry.canonicalBattleBarRequirementId(
					ShinobiBuildSystem.getCombatSlot(player, slot));
			if (requirement.getId().equals(assigned)) {
				syncRequirementCooldownToSlot(player, slot, requirement);
			}
		}
	}

	/**
	 * Reads call this as well, so the first cooldown read creates and stores an empty compound.
	 */
	private static CompoundNBT getCooldownRoot(ServerPlayerEntity player) {
		CompoundNBT existing = requireCooldownRootIfPresent(player, "Jutsu cooldown root");
		if (existing != null) {
			return existing;
		}
		CompoundNBT persistent = player.getPersistentData();
		CompoundNBT cooldowns = new CompoundNBT();
		persistent.func_218657_a(COMBAT_COOLDOWNS_KEY, cooldowns);
		return cooldowns;
	}

	/**
	 * Returns the stored cooldown root after pruning expired and invalid
	 * entries, or null when no root is stored.
	 */
	private static CompoundNBT requireCooldownRootIfPresent(ServerPlayerEntity player, String source) {
		requireServerPlayer(player, source);
		CompoundNBT persistent = player.getPersistentData();
		// A missing root returns null; a value of the wrong type throws rather than being silently
		// replaced.
		if (!persistent.func_74764_b(COMBAT_COOLDOWNS_KEY)) {
			return null;
		}
		if (!persistent.func_150297_b(COMBAT_COOLDOWNS_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException(source + " found malformed combat cooldown root; expected a compound tag.");
		}
		CompoundNBT cooldowns = persistent.func_74775_l(COMBAT_COOLDOWNS_KEY);
		validateCooldownRoot(player, cooldowns, source);
		return cooldowns;
	}

	private static void validateCooldownRoot(ServerPlayerEntity player, CompoundNBT cooldowns, String source) {
		if (cooldowns == null) {
			throw new IllegalArgumentException(source + " requires a combat cooldown root.");
		}
		// Pruned against the world's current game time on every access, so callers only ever see
		// live entries.
		sanitizeCooldownRoot(cooldowns, getGameTime(player));
	}

	/**
	 * Works on a copy of the key set so entries can be removed while looping. A negative time is
	 * treated as 0. The legacy merges run after pruning, so only valid legacy entries are carried
	 * over.
	 */
	static void sanitizeCooldownRoot(CompoundNBT cooldowns, long gameTime) {
		if (cooldowns == null) {
			throw new IllegalArgumentException("Jutsu cooldown cleanup requires a combat cooldown root.");
		}
		long safeGameTime = Math.max(0L, gameTime);
		for (String requirementId : new ArrayList<>(cooldowns.func_150296_c())) {
			if (shouldRemoveSavedCooldown(cooldowns, requirementId, safeGameTime)) {
				cooldowns.func_82580_o(requirementId);
			}
		}
		migrateLegacySusanooCooldowns(cooldowns);
		migrateLegacyTailedBeastCooldowns(cooldowns);
	}

	/**
	 * Merges legacy Tailed Beast stage cooldowns into the canonical Stage 1
	 * cooldown. The later expiry wins; equal expiries keep the larger total.
	 */
	private static void migrateLegacyTailedBeastCooldowns(CompoundNBT cooldowns) {
		CompoundNBT canonical = cooldowns.func_150297_b("tailed_beast_stage_1", TAG_COMPOUND)
				? cooldowns.func_74775_l("tailed_beast_stage_1") : null;
		for (String id : new String[]{"tailed_beast_stage_2", "tailed_beast_stage_3", "tailed_beast_mode"}) {
			if (cooldowns.func_150297_b(id, TAG_COMPOUND)) {
				CompoundNBT saved = cooldowns.func_74775_l(id);
				// Example: stage_1 expires at 500 and stage_2 at 700 with total 300, so stage_1
				// becomes a copy of stage_2. If stage_3 then also expires at 700 with total 400,
				// the total becomes 400. Every legacy key is removed either way.
				if (canonical == null || saved.func_74763_f(COOLDOWN_EXPIRES_KEY) > canonical.func_74763_f(COOLDOWN_EXPIRES_KEY)) {
					canonical = saved.func_74737_b();
					cooldowns.func_218657_a("tailed_beast_stage_1", canonical);
				} else if (saved.func_74763_f(COOLDOWN_EXPIRES_KEY) == canonical.func_74763_f(COOLDOWN_EXPIRES_KEY)) {
					canonical.func_74768_a(COOLDOWN_TOTAL_KEY, Math.max(
							saved.func_74762_e(COOLDOWN_TOTAL_KEY), canonical.func_74762_e(COOLDOWN_TOTAL_KEY)));
				}
				cooldowns.func_82580_o(id);
			}
		}
	}

	/**
	 * Merges legacy per-stage Susanoo cooldowns into the shared Susanoo
	 * cooldown. The later expiry wins; equal expiries keep the larger total.
	 */
	private static void migrateLegacySusanooCooldowns(CompoundNBT cooldowns) {
		CompoundNBT canonical = cooldowns.func_150297_b("susanoo", TAG_COMPOUND)
				? cooldowns.func_74775_l("susanoo")
				: null;
		String[] legacyKeys = {
				"susanoo_stage_1", "susanoo_stage_2", "susanoo_stage_3",
				"susanoo_stage_4", "susanoo_stage_5",
		};
		// Example: no "susanoo" entry and stage_2 expiring at 900 gives a copy of stage_2; stage_4
		// also expiring at 900 with total 250 against 200 raises the total to 250. Legacy keys are
		// always removed.
		for (String legacyId : legacyKeys) {
			if (!cooldowns.func_150297_b(legacyId, TAG_COMPOUND)) {
				continue;
			}
			CompoundNBT candidate = cooldowns.func_74775_l(legacyId);
			if (canonical == null || candidate.func_74763_f(COOLDOWN_EXPIRES_KEY)
					> canonical.func_74763_f(COOLDOWN_EXPIRES_KEY)) {
				canonical = candidate.func_74737_b();
				cooldowns.func_218657_a("susanoo", canonical);
			} else if (candidate.func_74763_f(COOLDOWN_EXPIRES_KEY) == canonical.func_74763_f(COOLDOWN_EXPIRES_KEY)
					&& candidate.func_74762_e(COOLDOWN_TOTAL_KEY) > canonical.func_74762_e(COOLDOWN_TOTAL_KEY)) {
				canonical.func_74768_a(COOLDOWN_TOTAL_KEY, candidate.func_74762_e(COOLDOWN_TOTAL_KEY));
			}
			cooldowns.func_82580_o(legacyId);
		}
	}

	/**
	 * Marks an entry for removal when its id is empty or unregistered, it is not a compound, a
	 * typed field is missing, a field is negative, or the remaining time is zero or beyond int
	 * range. A kept entry's total is raised to at least its remaining time: at game time 1000, an
	 * entry expiring at 1300 with total 100 gets total 300.
	 */
	private static boolean shouldRemoveSavedCooldown(CompoundNBT cooldowns, String requirementId, long gameTime) {
		if (requirementId == null || requirementId.isEmpty()) {
			return true;
		}
		if (JutsuRequirementRegistry.get(requirementId) == null) {
			return true;
		}
		if (!cooldowns.func_150297_b(requirementId, TAG_COMPOUND)) {
			return true;
		}
		CompoundNBT entry = cooldowns.func_74775_l(requirementId);
		if (!entry.func_150297_b(COOLDOWN_EXPIRES_KEY, TAG_LONG)
				|| !entry.func_150297_b(COOLDOWN_TOTAL_KEY, TAG_INT)) {
			return true;
		}
		long expiresAt = entry.func_74763_f(COOLDOWN_EXPIRES_KEY);
		int totalTicks = entry.func_74762_e(COOLDOWN_TOTAL_KEY);
		if (expiresAt < 0L || totalTicks < 0) {
			return true;
		}
		long remaining = expiresAt - gameTime;
		if (remaining <= 0L || remaining > Integer.MAX_VALUE) {
			return true;
		}
		if (totalTicks < (int) remaining) {
			entry.func_74768_a(COOLDOWN_TOTAL_KEY, (int) remaining);
		}
		return false;
	}

	/**
	 * Strict readers used after sanitizing: a wrong type or a negative value throws
	 * IllegalStateException rather than being repaired.
	 */
	private static CompoundNBT requireCooldownEntry(CompoundNBT cooldowns, String requirementId, String source) {
		if (!cooldowns.func_150297_b(requirementId, TAG_COMPOUND)) {
			throw new IllegalStateException(source + " cooldown for " + requirementId + " must be a compound tag.");
		}
		CompoundNBT entry = cooldowns.func_74775_l(requirementId);
		requireCooldownLong(entry, COOLDOWN_EXPIRES_KEY, source + " cooldown for " + requirementId);
		requireCooldownInt(entry, COOLDOWN_TOTAL_KEY, source + " cooldown for " + requirementId);
		return entry;
	}

	private static long requireCooldownLong(CompoundNBT entry, String key, String source) {
		if (!entry.func_150297_b(key, TAG_LONG)) {
			throw new IllegalStateException(source + " requires long field '" + key + "'.");
		}
		long value = entry.func_74763_f(key);
		if (value < 0L) {
			throw new IllegalStateException(source + " field '" + key + "' cannot be negative: " + value);
		}
		return value;
	}

	private static int requireCooldownInt(CompoundNBT entry, String key, String source) {
		if (!entry.func_150297_b(key, TAG_INT)) {
			throw new IllegalStateException(source + " requires int field '" + key + "'.");
		}
		int value = entry.func_74762_e(key);
		if (value < 0) {
			throw new IllegalStateException(source + " field '" + key + "' cannot be negative: " + value);
		}
		return value;
	}

	/**
	 * An unregistered id resolves to null and makes the read throw.
	 */
	public static int remainingCooldown(ServerPlayerEntity player, String id) {
		return readRequirementCooldown(player, JutsuRequirementRegistry.get(id)).remainingTicks;
	}

	/**
	 * Stage aliases are folded into stage 1 first. A disabled game rule also wipes the stored
	 * entry and reports no cooldown. An expired entry is removed and reported as empty. Example:
	 * expiry 1300 at game time 1000 gives 300 remaining with the stored total.
	 */
	private static CooldownSnapshot readRequirementCooldown(ServerPlayerEntity player, JutsuRequirement requirement) {
		requirement = tailedBeastCooldownRequirement(requirement);
		requireServerPlayer(player, "Jutsu cooldown read");
		requireJutsuRequirement(requirement, "Jutsu cooldown read");
		requireRequirementId(requirement, "Jutsu cooldown read");
		if (JutsuCooldownGameRules.areJutsuCooldownsDisabled(player)) {
			clearRequirementCooldown(player, requirement);
			return CooldownSnapshot.EMPTY;
		}
		CompoundNBT cooldowns = getCooldownRoot(player);
		if (!cooldowns.func_74764_b(requirement.getId())) {
			return CooldownSnapshot.EMPTY;
		}
		CompoundNBT entry = requireCooldownEntry(cooldowns, requirement.getId(), "Jutsu cooldown read");
		long expiresAt = requireCooldownLong(entry, COOLDOWN_EXPIRES_KEY,
				"Jutsu cooldown read for " + requirement.getId());
		long remaining = expiresAt - getGameTime(player);
		if (remaining <= 0L) {
			cooldowns.func_82580_o(requirement.getId());
			return CooldownSnapshot.EMPTY;
		}
		if (remaining > Integer.MAX_VALUE) {
			throw new IllegalStateException("Jutsu cooldown read for " + requirement.getId()
					+ " exceeds supported tick range: " + remaining);
		}
		int remainingTicks = (int) remaining;
		int totalTicks = requireCooldownInt(entry, COOLDOWN_TOTAL_KEY,
				"Jutsu cooldown read for " + requirement.getId());
		if (totalTicks < remainingTicks) {
			throw new IllegalStateException("Jutsu cooldown read for " + requirement.getId()
					+ " has total ticks " + totalTicks + " below remaining ticks " + remainingTicks + ".");
		}
		return new CooldownSnapshot(remainingTicks, totalTicks);
	}

	/**
	 * Replaces the whole entry with an absolute expiry and a total of at least the remaining time:
	 * at game time 2000, 120 remaining and 80 total stores expiry 2120 and total 120. Non-positive
	 * remaining ticks or a disabled game rule clear it instead.
	 */
	private static void setRequirementCooldown(ServerPlayerEntity player, JutsuRequirement requirement,
											   int remainingTicks, int totalTicks) {
		requirement = tailedBeastCooldownRequirement(requirement);
		requireServerPlayer(player, "Jutsu cooldown write");
		requireJutsuRequirement(requirement, "Jutsu cooldown write");
		requireRequirementId(requirement, "Jutsu cooldown write");
		if (remainingTicks <= 0) {
			clearRequirementCooldown(player, requirement);
			return;
		}
		if (JutsuCooldownGameRules.areJutsuCooldownsDisabled(player)) {
			clearRequirementCooldown(player, requirement);
			return;
		}
		CompoundNBT entry = new CompoundNBT();
		entry.func_74772_a(COOLDOWN_EXPIRES_KEY, getGameTime(player) + remainingTicks);
		entry.func_74768_a(COOLDOWN_TOTAL_KEY, Math.max(remainingTicks, totalTicks));
		getCooldownRoot(player).func_218657_a(requirement.getId(), entry);
	}

	private static void clearRequirementCooldown(ServerPlayerEntity player, JutsuRequirement requirement) {
		requirement = tailedBeastCooldownRequirement(requirement);
		requireServerPlayer(player, "Jutsu cooldown clear");
		requireJutsuRequirement(requirement, "Jutsu cooldown clear");
		requireRequirementId(requirement, "Jutsu cooldown clear");
		getCooldownRoot(player).func_82580_o(requirement.getId());
	}

	/**
	 * Stages 2, 3 and full beast mode share stage 1's cooldown entry; if stage 1 is not registered
	 * this returns null and the caller's requirement check throws.
	 */
	private static JutsuRequirement tailedBeastCooldownRequirement(JutsuRequirement requirement) {
		if (requirement != null && ("tailed_beast_stage_2".equals(requirement.getId())
				|| "tailed_beast_stage_3".equals(requirement.getId())
				|| "tailed_beast_mode".equals(requirement.getId()))) {
			return JutsuRequirementRegistry.get("tailed_beast_stage_1");
		}
		return requirement;
	}

	private static long getGameTime(ServerPlayerEntity player) {
		requireServerPlayer(player, "Jutsu cooldown time lookup");
		if (player.field_70170_p == null) {
			throw new IllegalStateException("Jutsu cooldown time lookup requires a server world.");
		}
		return player.field_70170_p.func_82737_E();
	}

	/**
	 * Whole seconds rounded up, at least 1: 25 ticks gives 2, and 0 gives 1.
	 */
	private static int getSeconds(int ticks) {
		return Math.max(1, (int) Math.ceil(Math.max(0, ticks) / 20.0D));
	}

	private static void setStoredChakra(Entity entity, double currentChakra, String sourceId) {
		String source = sourceId == null || sourceId.isEmpty() ? "chakra operation" : sourceId;
		ShinobiProfile.setCurrentChakra(entity, currentChakra, source);
	}

	/**
	 * Rejects NaN, infinities and negatives; zero is allowed, and callers treat it as a no-op.
	 */
	private static void validateChakraAmount(double amount, String sourceId) {
		if (!Double.isFinite(amount) || amount < 0.0D) {
			String source = sourceId == null || sourceId.isEmpty() ? "chakra operation" : sourceId;
			throw new IllegalArgumentException(source + " chakra amount must be finite and non-negative: " + amount);
		}
	}

	/**
	 * Susanoo weapon requirements show the name resolved for the player's weapon at that stage
	 * instead of the registry name.
	 */
	private static String displayName(ServerPlayerEntity player, JutsuRequirement requirement) {
		if (requirement == null) {
			return "Unknown jutsu";
		}
		int weaponStage = SusanooWeaponRegistry.stageForRequirement(requirement.getId());
		return weaponStage == 0
				? requirement.getDisplayName()
				: SusanooWeaponRegistry.resolvedDisplayName(player, weaponStage);
	}

	/**
	 * Passing false sends to chat, while sendActionBar passes true; null or empty messages are
	 * dropped.
	 */
	private static void send(ServerPlayerEntity player, String message) {
		if (player != null && message != null && !message.isEmpty()) {
			player.func_146105_b(new StringTextComponent(message), false);
		}
	}

	private static void sendActionBar(ServerPlayerEntity player, String message) {
		if (player != null && message != null && !message.isEmpty()) {
			player.func_146105_b(new StringTextComponent(message), true);
		}
	}

	/**
	 * Immutable pair of remaining and total ticks read from storage; EMPTY stands for no cooldown.
	 */
	private static final class CooldownSnapshot {
		private static final CooldownSnapshot EMPTY = new CooldownSnapshot(0, 0);

		private final int remainingTicks;
		private final int totalTicks;

		private CooldownSnapshot(int remainingTicks, int totalTicks) {
			this.remainingTicks = remainingTicks;
			this.totalTicks = totalTicks;
		}

		/**
		 * A null comparison counts as 0 remaining and 0 total.
		 */
		private boolean isDifferentFrom(CooldownSnapshot other) {
			if (other == null) {
				return remainingTicks != 0 || totalTicks != 0;
			}
			return remainingTicks != other.remainingTicks || totalTicks != other.totalTicks;
		}
	}
}
