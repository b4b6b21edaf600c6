/*
 * Tracks which eye techniques (dojutsu) a server player has switched on, keeping each one as a
 * named status in StatusController. activateDojutsu first clears every other dojutsu status and
 * then sets the requested one. Every change goes through setDojutsuStatus, which runs the Rinnegan
 * cleanup hooks and sends a status visual, and is followed by ShinobiBuildSystem.applyDerivedStats
 * so stats match the new state. Forge event handlers clear all dojutsu on death, logout, dimension
 * change and clone, check Tenseigan eligibility again on login and on a tick interval, and replay
 * active statuses to a player who starts tracking an entity. Requirement ids are checked against
 * JutsuRequirementRegistry and the known mappings, and an id that fails the check throws rather
 * than being ignored.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.AnimalPathSummons;
import net.mcreator.iceeramen.systems.jutsu.AsuraPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.ByakuganVisionNetwork;
import net.mcreator.iceeramen.systems.jutsu.HyugaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.NarakaPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.OuterPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.PretaChakraAbsorptionSystem;
import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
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
	 * Tenseigan eligibility is checked in onPlayerTick only when the player's tick field is a
	 * multiple of this value, so once every 20 ticks.
	 */
	private static final int AUTHORITY_RECONCILE_INTERVAL_TICKS = 20;

	private DojutsuStateSystem() {
	}

	public static void deactivateAllDojutsu(ServerPlayerEntity player, boolean applyCooldown) {
		// An empty id skips the preserve validation in deactivateAllDojutsuExcept, so no technique
		// is named as the one to keep.
		deactivateAllDojutsuExcept(player, "", applyCooldown);
	}

	public static void activateDojutsu(ServerPlayerEntity player, String requirementId) {
		if (player == null) {
			throw new IllegalArgumentException("Cannot activate dojutsu without a player.");
		}
		// Throws for a null, empty, unregistered or unmapped id before any status is touched, so a
		// bad id leaves the current state as it was.
		requirementId = requireDojutsuRequirementId(requirementId, "Dojutsu activation");
		// Other dojutsu are cleared with no cooldown, so switching techniques is not penalised.
		// The requested one is preserved, so activating an already active technique does not clear
		// it first.
		deactivateAllDojutsuExcept(player, requirementId, false);

		// Both "byakugan" and "hyuga_byakugan_activate" pass this check and map to the single
		// "byakugan" status.
		if (isByakuganRequirement(requirementId)) {
			activateDojutsuStatus(player, "byakugan");
			return;
		}
		if (isTenseiganRequirement(requirementId)) {
			activateDojutsuStatus(player, "tenseigan");
			return;
		}
		if (isRinneganRequirement(requirementId)) {
			activateDojutsuStatus(player, "rinnegan");
			return;
		}
		if (UchihaJutsuCastHelper.isBaseSharinganRequirement(requirementId)) {
			activateDojutsuStatus(player, "base_sharingan");
			return;
		}
		if (UchihaJutsuCastHelper.isSasukeMangekyoRequirement(requirementId)) {
			activateDojutsuStatus(player, "sasuke_ms");
			return;
		}
		if (UchihaJutsuCastHelper.isItachiMangekyoRequirement(requirementId)) {
			activateDojutsuStatus(player, "itachi_ms");
			return;
		}
		if (UchihaJutsuCastHelper.isObitoMangekyoRequirement(requirementId)) {
			activateDojutsuStatus(player, "uchiha_obito_mangekyo");
			return;
		}
		if (UchihaJutsuCastHelper.isKakashiMangekyoRequirement(requirementId)) {
			activateDojutsuStatus(player, "uchiha_kakashi_mangekyo");
			return;
		}
		if (UchihaJutsuCastHelper.isKakashiObitoComboRequirement(requirementId)) {
			activateDojutsuStatus(player, "uchiha_kakashi_obito_mangekyo");
			return;
		}
		if (UchihaJutsuCastHelper.isEternalMangekyoRequirement(requirementId)) {
			activateDojutsuStatus(player, "eternal_mangekyo_sharingan");
			return;
		}

		// Reached when validation accepts the id but none of the branches above maps it, for
		// example an id that isMangekyoRequirement accepts but none of the six specific Mangekyo
		// checks matches.
		throw new IllegalArgumentException("No StatusController dojutsu mapping registered for " + requirementId + ".");
	}

	public static void deactivateAllDojutsuExcept(ServerPlayerEntity player, String allowedRequirementId, boolean applyCooldown) {
		if (player == null) {
			throw new IllegalArgumentException("Dojutsu bulk deactivation requires a server player.");
		}
		// A null id is treated like an empty one, so nothing is preserved.
		String allowed = allowedRequirementId == null ? "" : allowedRequirementId;
		if (!allowed.isEmpty()) {
			allowed = requireDojutsuRequirementId(allowed, "Dojutsu preserve");
		}

		// Taken before anything is cleared, because the cooldown loop below needs to know what was
		// on.
		List<String> active = getActiveRequirementIds(player);
		if (active.isEmpty()) {
			// Derived stats are still recomputed with nothing active, so a caller always gets
			// refreshed stats.
			ShinobiBuildSystem.applyDerivedStats(player);
			return;
		}

		// Each flag is false only for the family of the preserved id. With allowed
		// "hyuga_byakugan_activate", clearByakugan is false and the "byakugan" status stays, while
		// the other nine are cleared.
		boolean clearByakugan = !isByakuganRequirement(allowed);
		boolean clearTenseigan = !isTenseiganRequirement(allowed);
		boolean clearRinnegan = !isRinneganRequirement(allowed);
		boolean clearBaseSharingan = !UchihaJutsuCastHelper.isBaseSharinganRequirement(allowed);
		boolean clearSasukeMangekyo = !UchihaJutsuCastHelper.isSasukeMangekyoRequirement(allowed);
		boolean clearItachiMangekyo = !UchihaJutsuCastHelper.isItachiMangekyoRequirement(allowed);
		boolean clearObitoMangekyo = !UchihaJutsuCastHelper.isObitoMangekyoRequirement(allowed);
		boolean clearKakashiMangekyo = !UchihaJutsuCastHelper.isKakashiMangekyoRequirement(allowed);
		boolean clearKakashiObitoCombo = !UchihaJutsuCastHelper.isKakashiObitoComboRequirement(allowed);
		boolean clearEternalMangekyo = !UchihaJutsuCastHelper.isEternalMangekyoRequirement(allowed);
		// The Gentle Fist chain is cleared on every bulk call that finds something active, even
		// when Byakugan is the technique being kept.
		HyugaJutsuCastHelper.clearGentleFistChain(player);
		if (clearByakugan) {
			setDojutsuStatus(player, "byakugan", false);
			// Tells the client to drop Byakugan vision along with the status.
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
		if (clearObitoMangekyo) {
			setDojutsuStatus(player, "uchiha_obito_mangekyo", false);
		}
		if (clearKakashiMangekyo) {
			setDojutsuStatus(player, "uchiha_kakashi_mangekyo", false);
		}
		if (clearKakashiObitoCombo) {
			setDojutsuStatus(player, "uchiha_kakashi_obito_mangekyo", false);
		}
		if (clearEternalMangekyo) {
			setDojutsuStatus(player, "eternal_mangekyo_sharingan", false);
		}
		// Stats are recomputed once after all clears, not after each one.
		ShinobiBuildSystem.applyDerivedStats(player);
		if (applyCooldown) {
			// Only ids that were active before the clear get a cooldown, and the preserved id is
			// skipped by exact string match.
			for (String requirementId : active) {
				if (requirementId != null && !requirementId.equals(allowed)) {
					applyCooldown(player, requirementId);
				}
			}
		}
	}

	public static void deactivateDojutsu(ServerPlayerEntity player, String requirementId, boolean applyCooldown) {
		if (player == null) {
			throw new IllegalArgumentException("Cannot deactivate dojutsu without a player.");
		}
		requirementId = requireDojutsuRequirementId(requirementId, "Dojutsu deactivation");
		// Read before clearing so the cooldown below applies only when the technique was actually
		// on.
		boolean wasActive = isDojutsuActive(player, requirementId);

		if (isByakuganRequirement(requirementId)) {
			setDojutsuStatus(player, "byakugan", false);
			ByakuganVisionNetwork.sendClear(player);
			// Byakugan also clears its vision data and the Gentle Fist chain, matching what the
			// bulk path does.
			HyugaJutsuCastHelper.clearGentleFistChain(player);
		} else if (isTenseiganRequirement(requirementId)) {
			setDojutsuStatus(player, "tenseigan", false);
		} else if (isRinneganRequirement(requirementId)) {
			setDojutsuStatus(player, "rinnegan", false);
		} else if (UchihaJutsuCastHelper.isBaseSharinganRequirement(requirementId)) {
			setDojutsuStatus(player, "base_sharingan", false);
		} else if (UchihaJutsuCastHelper.isMangekyoRequirement(requirementId)) {
			// For Mangekyo variants the requirement id itself is the status id.
			setDojutsuStatus(player, requirementId, false);
		} else {
			throw new IllegalArgumentException("No StatusController dojutsu mapping registered for " + requirementId + ".");
		}

		ShinobiBuildSystem.applyDerivedStats(player);
		// Besides the id passed in, sibling ids of the same family are also put on cooldown so the
		// technique cannot be restarted through another id. Deactivating "hyuga_byakugan_activate"
		// sets cooldowns for it, then "byakugan", then "hyuga_byakugan_activate" again. Each
		// applyCooldown throws if its id has no registry entry.
		if (wasActive && applyCooldown) {
			applyCooldown(player, requirementId);
			if (isByakuganRequirement(requirementId)) {
				applyCooldown(player, "byakugan");
				applyCooldown(player, "hyuga_byakugan_activate");
			} else if (UchihaJutsuCastHelper.isBaseSharinganRequirement(requirementId)) {
				applyCooldown(player, "base_sharingan");
				applyCooldown(player, "base_sharingan_itachi");
				applyCooldown(player, "base_sharingan_obito");
				applyCooldown(player, "uchiha_obito_sharingan");
				applyCooldown(player, "uchiha_kakashi_sharingan");
			}
		}
	}

	/**
	 * True if any of the ten dojutsu statuses is set.
	 */
	public static boolean isAnyDojutsuActive(Entity entity) {
		return isByakuganActive(entity)
				|| isTenseiganActive(entity)
				|| isRinneganActive(entity)
				|| isBaseSharinganActive(entity)
				|| isMangekyoActive(entity);
	}

	/**
	 * Each single-status check returns false for a null entity instead of calling
	 * StatusController.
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

	public static boolean isObitoMangekyoActive(Entity entity) {
		return entity != null && StatusController.isActive(entity, "uchiha_obito_mangekyo");
	}

	public static boolean isKakashiMangekyoActive(Entity entity) {
		return entity != null && StatusController.isActive(entity, "uchiha_kakashi_mangekyo");
	}

	public static boolean isKakashiObitoComboActive(Entity entity) {
		return entity != null && StatusController.isActive(entity, "uchiha_kakashi_obito_mangekyo");
	}

	public static boolean isEternalMangekyoActive(Entity entity) {
		return entity != null && StatusController.isActive(entity, "eternal_mangekyo_sharingan");
	}

	/**
	 * True for any of the six Mangekyo statuses.
	 */
	public static boolean isMangekyoActive(Entity entity) {
		return isSasukeMangekyoActive(entity)
				|| isItachiMangekyoActive(entity)
				|| isObitoMangekyoActive(entity)
				|| isKakashiMangekyoActive(entity)
				|| isKakashiObitoComboActive(entity)
				|| isEternalMangekyoActive(entity);
	}

	/**
	 * A check that does not throw, using the same mappings as requireDojutsuRequirementId. Unlike
	 * that method, it does not look the id up in JutsuRequirementRegistry.
	 */
	public static boolean supportsDojutsuRequirement(String requirementId) {
		return requirementId != null
				&& !requirementId.isEmpty()
				&& (isByakuganRequirement(requirementId)
				|| isTenseiganRequirement(requirementId)
				|| isRinneganRequirement(requirementId)
				|| UchihaJutsuCastHelper.isBaseSharinganRequirement(requirementId)
				|| UchihaJutsuCastHelper.isMangekyoRequirement(requirementId));
	}

	public static boolean isDojutsuActive(Entity entity, String requirementId) {
		// Throws for ids it cannot map. A null entity is allowed and gives false.
		requirementId = requireDojutsuRequirementId(requirementId, "Dojutsu active check");
		if (isByakuganRequirement(requirementId)) {
			return isByakuganActive(entity);
		}
		if (isTenseiganRequirement(requirementId)) {
			return isTenseiganActive(entity);
		}
		if (isRinneganRequirement(requirementId)) {
			return isRinneganActive(entity);
		}
		if (UchihaJutsuCastHelper.isBaseSharinganRequirement(requirementId)) {
			return isBaseSharinganActive(entity);
		}
		if (UchihaJutsuCastHelper.isMangekyoRequirement(requirementId)) {
			// A Mangekyo requirement id is looked up directly as a status id, as in
			// deactivateDojutsu.
			return entity != null && StatusController.isActive(entity, requirementId);
		}
		throw new IllegalArgumentException("No StatusController dojutsu mapping registered for " + requirementId + ".");
	}

	/**
	 * Returns true only when this call turned Tenseigan off. An inactive Tenseigan returns false
	 * without checking anything else.
	 */
	public static boolean reconcileTenseiganAuthority(ServerPlayerEntity player) {
		if (player == null) {
			throw new IllegalArgumentException("Tenseigan authority reconciliation requires a server player.");
		}
		boolean active = isTenseiganActive(player);
		if (!active) {
			return false;
		}

		// The player counts as eligible only when func_70089_S is true and func_175149_v is false.
		boolean playerEligible = player.func_70089_S() && !player.func_175149_v();
		boolean hasRequiredUnlocks = hasAllTenseiganUseUnlocks(player);
		// Tenseigan must be the id held in combat slot 8.
		boolean assigned = ShinobiBuildSystem.hasCombatSlotAssignment(player, 8, "tenseigan");
		if (!shouldDeactivateActiveTenseigan(active, playerEligible, hasRequiredUnlocks, assigned)) {
			return false;
		}

		// Forced deactivation uses no cooldown.
		deactivateDojutsu(player, "tenseigan", false);
		return true;
	}

	/**
	 * Kept separate from reconcileTenseiganAuthority so the rule can be called with plain
	 * booleans. For example, active, eligible and unlocked but not assigned gives true, so
	 * Tenseigan is turned off. Inactive always gives false.
	 */
	static boolean shouldDeactivateActiveTenseigan(boolean active, boolean playerEligible,
			boolean hasRequiredUnlocks, boolean assigned) {
		return active && (!playerEligible || !hasRequiredUnlocks || !assigned);
	}

	/**
	 * A null unlock entry counts as not held. An empty unlock list gives true. A missing Tenseigan
	 * definition throws instead of being read as no unlocks required.
	 */
	private static boolean hasAllTenseiganUseUnlocks(ServerPlayerEntity player) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get("tenseigan");
		if (requirement == null) {
			throw new IllegalStateException("Missing Tenseigan requirement definition during authority reconciliation.");
		}
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			if (unlock == null || !ShinobiUnlockService.hasUnlock(player, unlock.getId())) {
				return false;
			}
		}
		return true;
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// Cleared without cooldowns when a player dies.
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			deactivateAllDojutsu((ServerPlayerEntity) event.getEntityLiving(), false);
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			// Login only checks Tenseigan eligibility; other statuses are left to
			// StatusController.
			reconcileTenseiganAuthority((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs once per tick, in the END phase, and only for server-side players.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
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
		// Both the old and the new player entity are cleared, so no status carries over to the
		// clone.
		if (event.getOriginal() instanceof ServerPlayerEntity) {
			deactivateAllDojutsu((ServerPlayerEntity) event.getOriginal(), false);
		}
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			deactivateAllDojutsu((ServerPlayerEntity) event.getPlayer(), false);
		}
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity viewer = (ServerPlayerEntity) event.getPlayer();
		Entity target = event.getTarget();
		// Each of the ten ids goes through isDojutsuActive, which checks it against the registry,
		// so an unregistered id here makes the handler throw.
		replayDojutsuStatus(viewer, target, "byakugan");
		replayDojutsuStatus(viewer, target, "tenseigan");
		replayDojutsuStatus(viewer, target, "rinnegan");
		replayDojutsuStatus(viewer, target, "base_sharingan");
		replayDojutsuStatus(viewer, target, "sasuke_ms");
		replayDojutsuStatus(viewer, target, "itachi_ms");
		replayDojutsuStatus(viewer, target, "uchiha_obito_mangekyo");
		replayDojutsuStatus(viewer, target, "uchiha_kakashi_mangekyo");
		replayDojutsuStatus(viewer, target, "uchiha_kakashi_obito_mangekyo");
		replayDojutsuStatus(viewer, target, "eternal_mangekyo_sharingan");
	}

	/**
	 * Lists the active ids in a fixed order. The id in combat slot 8 is added when it reports
	 * active and is not already listed. With "hyuga_byakugan_activate" in slot 8 and the Byakugan
	 * status on, the result is "byakugan" followed by "hyuga_byakugan_activate", so both get
	 * cooldowns in the bulk path.
	 */
	private static List<String> getActiveRequirementIds(ServerPlayerEntity player) {
		List<String> active = new ArrayList<>();
		if (isByakuganActive(player)) {
			active.add("byakugan");
		}
		if (isTenseiganActive(player)) {
			active.add("tenseigan");
		}
		if (isRinneganActive(player)) {
			active.add("rinnegan");
		}
		if (isBaseSharinganActive(player)) {
			active.add("base_sharingan");
		}
		if (isSasukeMangekyoActive(player)) {
			active.add("sasuke_ms");
		}
		if (isItachiMangekyoActive(player)) {
			active.add("itachi_ms");
		}
		if (isObitoMangekyoActive(player)) {
			active.add("uchiha_obito_mangekyo");
		}
		if (isKakashiMangekyoActive(player)) {
			active.add("uchiha_kakashi_mangekyo");
		}
		if (isKakashiObitoComboActive(player)) {
			active.add("uchiha_kakashi_obito_mangekyo");
		}
		if (isEternalMangekyoActive(player)) {
			active.add("eternal_mangekyo_sharingan");
		}
		String assigned = ShinobiBuildSystem.getCombatSlot(player, 8);
		if (shouldProbeAssignedDojutsuStatus(assigned)
				&& !active.contains(assigned)
				&& isDojutsuActive(player, assigned)) {
			active.add(assigned);
		}
		return active;
	}

	/**
	 * Susanoo ids and empty slots are filtered out before isDojutsuActive, which throws for ids it
	 * cannot map.
	 */
	static boolean shouldProbeAssignedDojutsuStatus(String requirementId) {
		return requirementId != null
				&& !requirementId.isEmpty()
				&& !SusanooModeSystem.isSusanooRequirement(requirementId);
	}

	/**
	 * The cooldown goes on slot 8 when that slot holds this exact id, and on slot 0 otherwise. It
	 * uses the registered cooldown length, and an unregistered id throws.
	 */
	private static void applyCooldown(ServerPlayerEntity player, String requirementId) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalStateException("Missing dojutsu requirement definition for cooldown: " + requirementId);
		}
		int slot = requirementId.equals(ShinobiBuildSystem.getCombatSlot(player, 8))
				? 8
				: 0;
		JutsuCombatService.setModernCooldown(player, slot, requirement, requirement.getCooldownTicks());
	}

	private static boolean isByakuganRequirement(String requirementId) {
		return "byakugan".equals(requirementId)
				|| "hyuga_byakugan_activate".equals(requirementId);
	}

	private static boolean isTenseiganRequirement(String requirementId) {
		return "tenseigan".equals(requirementId);
	}

	private static boolean isRinneganRequirement(String requirementId) {
		return "rinnegan".equals(requirementId);
	}

	private static String requireDojutsuRequirementId(String requirementId, String source) {
		// An empty or null id and an id with no mapping give IllegalArgumentException. A
		// mapped-looking id missing from the registry gives IllegalStateException.
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalArgumentException(source + " requires a dojutsu requirement id.");
		}
		if (JutsuRequirementRegistry.get(requirementId) == null) {
			throw new IllegalStateException(source + " received unregistered dojutsu requirement id " + requirementId + ".");
		}
		if (!isByakuganRequirement(requirementId)
				&& !isTenseiganRequirement(requirementId)
				&& !isRinneganRequirement(requirementId)
				&& !UchihaJutsuCastHelper.isBaseSharinganRequirement(requirementId)
				&& !UchihaJutsuCastHelper.isMangekyoRequirement(requirementId)) {
			throw new IllegalArgumentException("No StatusController dojutsu mapping registered for " + requirementId + ".");
		}
		return requirementId;
	}

	private static void setDojutsuStatus(ServerPlayerEntity player, String statusId, boolean active) {
		// Rinnegan summons, Outer Path, Naraka and Asura state are cleaned up before the status is
		// cleared, so those hooks still see it as active.
		if (!active && "rinnegan".equals(statusId)) {
			AnimalPathSummons.ownerCleanup(player);
			OuterPathJutsu.ownerCleanup(player);
			NarakaPathJutsu.rinneganEnded(player);
			AsuraPathJutsu.rinneganEnded(player);
		}
		if (active) {
			// -1 keeps the status until it is cleared explicitly
			StatusController.activate(player, statusId, -1, 0, "dojutsu");
		} else {
			// The Almighty Push charge and Preta absorption are also stopped before the clear.
			if ("rinnegan".equals(statusId)) {
				RinneganJutsuCastHelper.cancelAlmightyPushCharge(player);
				PretaChakraAbsorptionSystem.forceEnd(player);
			}
			StatusController.clear(player, statusId);
		}
		// The visual update is sent for both activation and clearing, so the client always follows
		// the server status.
		IceeMenuNetwork.sendStatusVisual(player, statusId, active, 0);
	}

	private static void activateDojutsuStatus(ServerPlayerEntity player, String statusId) {
		setDojutsuStatus(player, statusId, true);
		// Recomputes stats right after the status is set. The deactivate paths do this themselves
		// after their clears.
		ShinobiBuildSystem.applyDerivedStats(player);
	}

	private static void replayDojutsuStatus(ServerPlayerEntity viewer, Entity target, String statusId) {
		// The target may be any tracked entity, and isDojutsuActive gives false for a null one.
		// Only active statuses are sent, so the viewer gets no explicit inactive updates.
		if (isDojutsuActive(target, statusId)) {
			IceeMenuNetwork.sendStatusVisualTo(viewer, target, statusId, true, 0);
		}
	}
}
