/*
 * Tracks a server player's eye techniques (Byakugan, Tenseigan, Rinnegan, base Sharingan and two
 * Mangekyo forms) as StatusController statuses. activateDojutsu turns off every other one before
 * it switches one on. Each public switch checks its requirement id against
 * JutsuRequirementRegistry and the known id families, flips statuses through setDojutsuStatus
 * (which also sends the visual update), and then recomputes ShinobiBuildSystem derived stats.
 * Death, logout, dimension change and cloning force everything off without cooldowns. Login and
 * every 20th player tick check that an active Tenseigan is still allowed. When a viewer starts
 * tracking an entity, that entity's active statuses are replayed to the viewer.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.ByakuganVisionNetwork;
import net.mcreator.iceeramen.systems.jutsu.HyugaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.weapons.ChakraRodSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DojutsuStateSystem {
	/**
	 * onPlayerTick runs the Tenseigan check only when the counter is a multiple of this value, for
	 * example at 0, 20 and 40.
	 */
	private static final int AUTHORITY_RECONCILE_INTERVAL_TICKS = 20;

	private DojutsuStateSystem() {
	}

	/* =========================================================
	 * PUBLIC API
	 * ========================================================= */

	public static void deactivateAllDojutsu(ServerPlayerEntity player, boolean applyCooldown) {
		// An empty allowed id matches no dojutsu family, so every clear flag is true and all six
		// statuses are cleared.
		deactivateAllDojutsuExcept(player, "", applyCooldown);
	}

	/**
	 * Ids that pass validation but match none of the six branches reach the throwing else branch,
	 * after the other statuses have already been cleared.
	 */
	public static void activateDojutsu(ServerPlayerEntity player, String requirementId) {
		if (player == null)
			throw new IllegalArgumentException("Cannot activate dojutsu without a player.");
		requirementId = requireDojutsuRequirementId(requirementId, "Dojutsu activation");
		// Passing the same id as the allowed one leaves its status untouched, so the status being
		// switched on is not cleared and resent first.
		deactivateAllDojutsuExcept(player, requirementId, false);

		if (isByakuganRequirement(requirementId)) {
			setDojutsuStatus(player, "byakugan", true);
		} else if (isTenseiganRequirement(requirementId)) {
			setDojutsuStatus(player, "tenseigan", true);
		} else if (isRinneganRequirement(requirementId)) {
			setDojutsuStatus(player, "rinnegan", true);
		} else if (UchihaJutsuCastHelper.isBaseSharinganRequirement(requirementId)) {
			setDojutsuStatus(player, "base_sharingan", true);
		} else if (UchihaJutsuCastHelper.isSasukeMangekyoRequirement(requirementId)) {
			setDojutsuStatus(player, "sasuke_ms", true);
		} else if (UchihaJutsuCastHelper.isItachiMangekyoRequirement(requirementId)) {
			setDojutsuStatus(player, "itachi_ms", true);
		} else {
			throw new IllegalArgumentException(
					"No StatusController dojutsu mapping registered for " + requirementId + ".");
		}
		// Stats are recomputed after the new status is set, so they include the newly active eye.
		ShinobiBuildSystem.applyDerivedStats(player);
	}

	public static void deactivateAllDojutsuExcept(ServerPlayerEntity player, String allowedRequirementId,
			boolean applyCooldown) {
		if (player == null)
			throw new IllegalArgumentException("Dojutsu bulk deactivation requires a server player.");

		// A null allowed id is treated as empty. Only a non-empty id is validated, so an empty one
		// never throws here.
		String allowed = allowedRequirementId == null ? "" : allowedRequirementId;
		if (!allowed.isEmpty())
			allowed = requireDojutsuRequirementId(allowed, "Dojutsu preserve");

		List<String> active = getActiveRequirementIds(player);
		// With nothing active, no statuses are cleared, no packets are sent and no cooldowns are
		// applied, but derived stats are still recomputed.
		if (active.isEmpty()) {
			ShinobiBuildSystem.applyDerivedStats(player);
			return;
		}

		// A flag is false only for the family the allowed id belongs to. For example, allowed
		// "hyuga_byakugan_activate" keeps "byakugan" on and clears the other five.
		boolean clearByakugan = !isByakuganRequirement(allowed);
		boolean clearTenseigan = !isTenseiganRequirement(allowed);
		boolean clearRinnegan = !isRinneganRequirement(allowed);
		boolean clearBaseSharingan = !UchihaJutsuCastHelper.isBaseSharinganRequirement(allowed);
		boolean clearSasukeMangekyo = !UchihaJutsuCastHelper.isSasukeMangekyoRequirement(allowed);
		boolean clearItachiMangekyo = !UchihaJutsuCastHelper.isItachiMangekyoRequirement(allowed);

		// The Gentle Fist chain is cleared whenever anything was active, even when Byakugan is the
		// preserved status.
		HyugaJutsuCastHelper.clearGentleFistChain(player);
		if (clearByakugan) {
			setDojutsuStatus(player, "byakugan", false);
			ByakuganVisionNetwork.sendClear(player);
		}
		if (clearTenseigan) {
			setDojutsuStatus(player, "tenseigan", false);
		}
		if (clearRinnegan) {
			setDojutsuStatus(player, "rinnegan", false);
		}
		if (clearBaseSharingan) {
			setDojutsuStatus(player, "base_sharingan", false);
		}
		if (clearSasukeMangekyo) {
			setDojutsuStatus(player, "sasuke_ms", false);
		}
		if (clearItachiMangekyo) {
			setDojutsuStatus(player, "itachi_ms", false);
		}
		// Stats are recomputed once, after all clears, and before cooldowns are set.
		ShinobiBuildSystem.applyDerivedStats(player);

		// Cooldowns go only to ids that were active before the clear, which are status ids such as
		// "byakugan", and skip any entry equal to the allowed id.
		if (applyCooldown) {
			for (String requirementId : active) {
				if (requirementId != null && !requirementId.equals(allowed))
					applyCooldown(player, requirementId);
			}
		}
	}

	public static void deactivateDojutsu(ServerPlayerEntity player, String requirementId, boolean applyCooldown) {
		if (player == null)
			throw new IllegalArgumentException("Cannot deactivate dojutsu without a player.");
		requirementId = requireDojutsuRequirementId(requirementId, "Dojutsu deactivation");
		// This is read before the status is cleared, so a cooldown is applied only if the eye was
		// actually on.
		boolean wasActive = isDojutsuActive(player, requirementId);

		if (isByakuganRequirement(requirementId)) {
			setDojutsuStatus(player, "byakugan", false);
			ByakuganVisionNetwork.sendClear(player);
			HyugaJutsuCastHelper.clearGentleFistChain(player);
		} else if (isTenseiganRequirement(requirementId)) {
			setDojutsuStatus(player, "tenseigan", false);
		} else if (isRinneganRequirement(requirementId)) {
			setDojutsuStatus(player, "rinnegan", false);
		} else if (UchihaJutsuCastHelper.isBaseSharinganRequirement(requirementId)) {
			setDojutsuStatus(player, "base_sharingan", false);
		} else if (UchihaJutsuCastHelper.isMangekyoRequirement(requirementId)) {
			// Mangekyo requirement ids are used directly as status ids, matching the "sasuke_ms"
			// and "itachi_ms" lookups in the queries.
			setDojutsuStatus(player, requirementId, false);
		} else {
			throw new IllegalArgumentException(
					"No StatusController dojutsu mapping registered for " + requirementId + ".");
		}
		ShinobiBuildSystem.applyDerivedStats(player);

		// Both Byakugan ids get cooldowns whichever one was passed. For example,
		// "hyuga_byakugan_activate" gets a cooldown on itself, then on "byakugan", then on itself
		// again. A base Sharingan id also sets cooldowns on all three Sharingan ids.
		if (wasActive && applyCooldown) {
			applyCooldown(player, requirementId);
			if (isByakuganRequirement(requirementId)) {
				applyCooldown(player, "byakugan");
				applyCooldown(player, "hyuga_byakugan_activate");
			} else if (UchihaJutsuCastHelper.isBaseSharinganRequirement(requirementId)) {
				applyCooldown(player, "base_sharingan");
				applyCooldown(player, "base_sharingan_itachi");
				applyCooldown(player, "base_sharingan_obito");
			}
		}
	}

	/* =========================================================
	 * QUERIES
	 * ========================================================= */

	public static boolean isAnyDojutsuActive(Entity entity) {
		// The Mangekyo check covers only the "sasuke_ms" and "itachi_ms" statuses.
		return isByakuganActive(entity) || isTenseiganActive(entity) || isRinneganActive(entity)
				|| isBaseSharinganActive(entity) || isMangekyoActive(entity);
	}

	/**
	 * A null entity returns false without calling StatusController. The other single-status
	 * queries below do the same.
	 */
	public static boolean isByakuganActive(Entity entity) {
		return entity != null && StatusController.isActive(entity, "byakugan");
	}

	public static boolean isTenseiganActive(Entity entity) {
		return entity != null && StatusController.isActive(entity, "tenseigan");
	}

	public static boolean isRinneganActive(Entity entity) {
		return entity != null && StatusController.isActive(entity, "rinnegan");
	}

	public static boolean isBaseSharinganActive(Entity entity) {
		return entity != null && StatusController.isActive(entity, "base_sharingan");
	}

	public static boolean isSasukeMangekyoActive(Entity entity) {
		return entity != null && StatusController.isActive(entity, "sasuke_ms");
	}

	public static boolean isItachiMangekyoActive(Entity entity) {
		return entity != null && StatusController.isActive(entity, "itachi_ms");
	}

	public static boolean isMangekyoActive(Entity entity) {
		return isSasukeMangekyoActive(entity) || isItachiMangekyoActive(entity);
	}

	public static boolean isDojutsuActive(Entity entity, String requirementId) {
		// An id that fails validation throws here even when the entity is null.
		requirementId = requireDojutsuRequirementId(requirementId, "Dojutsu active check");
		if (isByakuganRequirement(requirementId))
			return isByakuganActive(entity);
		if (isTenseiganRequirement(requirementId))
			return isTenseiganActive(entity);
		if (isRinneganRequirement(requirementId))
			return isRinneganActive(entity);
		if (UchihaJutsuCastHelper.isBaseSharinganRequirement(requirementId))
			return isBaseSharinganActive(entity);
		if (UchihaJutsuCastHelper.isMangekyoRequirement(requirementId)) {
			// For a Mangekyo id, the requirement id itself is the status looked up.
			return entity != null && StatusController.isActive(entity, requirementId);
		}
		throw new IllegalArgumentException(
				"No StatusController dojutsu mapping registered for " + requirementId + ".");
	}

	/**
	 * Returns true only when this call switched Tenseigan off. An inactive Tenseigan returns false
	 * before the unlock registry is read.
	 */
	public static boolean reconcileTenseiganAuthority(ServerPlayerEntity player) {
		if (player == null) {
			throw new IllegalArgumentException("Tenseigan authority reconciliation requires a server player.");
		}
		boolean active = isTenseiganActive(player);
		if (!active) {
			return false;
		}

		// The player counts as eligible only when the first call returns true and the second
		// returns false.
		boolean playerEligible = player.func_70089_S() && !player.func_175149_v();
		boolean hasRequiredUnlocks = hasAllTenseiganUseUnlocks(player);
		// Tenseigan stays allowed only while combat slot 8 holds exactly "tenseigan".
		boolean assigned = "tenseigan".equals(ShinobiBuildSystem.getCombatSlot(player, 8));
		if (!shouldDeactivateActiveTenseigan(active, playerEligible, hasRequiredUnlocks, assigned)) {
			return false;
		}

		// This forced deactivation sets no cooldown.
		deactivateDojutsu(player, "tenseigan", false);
		return true;
	}

	/**
	 * This is a pure decision on four flags. For example, active, eligible, unlocked but not
	 * assigned gives true; all four true gives false; inactive always gives false.
	 */
	static boolean shouldDeactivateActiveTenseigan(boolean active, boolean playerEligible, boolean hasRequiredUnlocks,
			boolean assigned) {
		return active && (!playerEligible || !hasRequiredUnlocks || !assigned);
	}

	/**
	 * Every use-unlock must be held, and a null entry counts as missing. An empty unlock list
	 * returns true.
	 */
	private static boolean hasAllTenseiganUseUnlocks(ServerPlayerEntity player) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get("tenseigan");
		if (requirement == null) {
			// A missing definition throws instead of being treated as having no unlocks.
			throw new IllegalStateException("Missing Tenseigan requirement definition during authority reconciliation.");
		}
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			if (unlock == null || !ShinobiUnlockService.hasUnlock(player, unlock.getId())) {
				return false;
			}
		}
		return true;
	}

	/* =========================================================
	 * LIFECYCLE HOOKS
	 * ========================================================= */

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			deactivateAllDojutsu((ServerPlayerEntity) event.getEntityLiving(), false);
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			reconcileTenseiganAuthority((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase on server players is handled, so each server player is checked at
		// most once per tick.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) {
			return;
		}

		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		// The check runs when field_70173_aa is a multiple of 20.
		if (player.field_70173_aa % AUTHORITY_RECONCILE_INTERVAL_TICKS == 0) {
			reconcileTenseiganAuthority(player);
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			deactivateAllDojutsu((ServerPlayerEntity) event.getPlayer(), false);
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			deactivateAllDojutsu((ServerPlayerEntity) event.getPlayer(), false);
		}
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		// Both the original and the new player entity are cleared, so neither one carries a status
		// across the clone.
		if (event.getOriginal() instanceof ServerPlayerEntity) {
			deactivateAllDojutsu((ServerPlayerEntity) event.getOriginal(), false);
		}
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			deactivateAllDojutsu((ServerPlayerEntity) event.getPlayer(), false);
		}
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		// Viewers that are not server players get no replay.
		if (!(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity viewer = (ServerPlayerEntity) event.getPlayer();
		Entity target = event.getTarget();
		// Each of the six statuses is checked separately. Inactive ones send nothing, and a null
		// target reports inactive.
		replayDojutsuStatus(viewer, target, "byakugan");
		replayDojutsuStatus(viewer, target, "tenseigan");
		replayDojutsuStatus(viewer, target, "rinnegan");
		replayDojutsuStatus(viewer, target, "base_sharingan");
		replayDojutsuStatus(viewer, target, "sasuke_ms");
		replayDojutsuStatus(viewer, target, "itachi_ms");
	}

	/* =========================================================
	 * INTERNALS
	 * ========================================================= */

	private static List<String> getActiveRequirementIds(ServerPlayerEntity player) {
		// The list follows a fixed order: the six known statuses first, then the slot-8 assignment
		// if it is not already included.
		List<String> active = new ArrayList<>();
		if (isByakuganActive(player))
			active.add("byakugan");
		if (isTenseiganActive(player))
			active.add("tenseigan");
		if (isRinneganActive(player))
			active.add("rinnegan");
		if (isBaseSharinganActive(player))
			active.add("base_sharingan");
		if (isSasukeMangekyoActive(player))
			active.add("sasuke_ms");
		if (isItachiMangekyoActive(player))
			active.add("itachi_ms");
		String assigned = ShinobiBuildSystem.getCombatSlot(player, 8);
		// Short-circuiting skips null, empty, Susanoo and already-listed ids before
		// isDojutsuActive, which validates the id and throws for a non-dojutsu one.
		if (shouldProbeAssignedDojutsuStatus(assigned) && !active.contains(assigned)
				&& isDojutsuActive(player, assigned)) {
			active.add(assigned);
		}
		return active;
	}

	static boolean shouldProbeAssignedDojutsuStatus(String requirementId) {
		return requirementId != null && !requirementId.isEmpty()
				&& !SusanooModeSystem.isSusanooRequirement(requirementId);
	}

	private static void applyCooldown(ServerPlayerEntity player, String requirementId) {
		// A missing registry entry throws, so cooldowns never run without a definition.
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalStateException("Missing dojutsu requirement definition for cooldown: " + requirementId);
		}
		// The cooldown goes to slot 8 when that slot holds this id, and to slot 0 otherwise. For
		// example, "rinnegan" assigned to slot 8 uses slot 8, while "byakugan" with "rinnegan"
		// assigned uses slot 0.
		int slot = requirementId.equals(ShinobiBuildSystem.getCombatSlot(player, 8)) ? 8 : 0;
		JutsuCombatService.setModernCooldown(player, slot, requirement, requirement.getCooldownTicks());
	}

	private static boolean isByakuganRequirement(String requirementId) {
		return "byakugan".equals(requirementId) || "hyuga_byakugan_activate".equals(requirementId);
	}

	private static boolean isTenseiganRequirement(String requirementId) {
		return "tenseigan".equals(requirementId);
	}

	private static boolean isRinneganRequirement(String requirementId) {
		return "rinnegan".equals(requirementId);
	}

	/**
	 * Checks run in this order: a null or empty id throws IllegalArgumentException, an
	 * unregistered id throws IllegalStateException, and a registered id outside the dojutsu
	 * families throws IllegalArgumentException.
	 */
	private static String requireDojutsuRequirementId(String requirementId, String source) {
		if (requirementId == null || requirementId.isEmpty())
			throw new IllegalArgumentException(source + " requires a dojutsu requirement id.");
		if (JutsuRequirementRegistry.get(requirementId) == null) {
			throw new IllegalStateException(
					source + " received unregistered dojutsu requirement id " + requirementId + ".");
		}
		if (!isByakuganRequirement(requirementId) && !isTenseiganRequirement(requirementId)
				&& !isRinneganRequirement(requirementId)
				&& !UchihaJutsuCastHelper.isBaseSharinganRequirement(requirementId)
				&& !UchihaJutsuCastHelper.isMangekyoRequirement(requirementId)) {
			throw new IllegalArgumentException(
					"No StatusController dojutsu mapping registered for " + requirementId + ".");
		}
		return requirementId;
	}

	private static void setDojutsuStatus(ServerPlayerEntity player, String statusId, boolean active) {
		if (active) {
			StatusController.activate(player, statusId, -1, 0, "dojutsu");
		} else {
			StatusController.clear(player, statusId);
		}
		// Rinnegan changes also notify ChakraRodSystem, on activation and on deactivation.
		if ("rinnegan".equals(statusId)) {
			if (active)
				ChakraRodSystem.onRinneganActivated(player);
			else
				ChakraRodSystem.onRinneganDeactivated(player);
		}
		// A visual packet is sent for every call, including clears of statuses that were already
		// off.
		IceeMenuNetwork.sendStatusVisual(player, statusId, active, 0);
	}

	private static void replayDojutsuStatus(ServerPlayerEntity viewer, Entity target, String statusId) {
		if (isDojutsuActive(target, statusId)) {
			IceeMenuNetwork.sendStatusVisualTo(viewer, target, statusId, true, 0);
		}
	}
}
