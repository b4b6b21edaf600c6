/*
 * Runs a one-tail cloak mode for server players. A cast turns it on or off, and while it is on, a
 * compound stored under one persistent-data key holds its state and keeps health and
 * movement-speed attribute modifiers in place. Activation checks lore authority, spends chakra,
 * clears other modes, writes the state, applies modifiers and sends visuals. Deactivation removes
 * the key and modifiers, sends an inactive visual and can start the cooldown. Most reads go
 * through readState, which deletes stored state that is malformed, names an unknown beast or is no
 * longer lore-authorized. Event handlers refresh modifiers every second and end or clear the mode
 * on death, logout, dimension change, clone, respawn and login.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.TailedBeastCollectionService;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the mod's event bus so the static handlers below receive tick, death, login,
 * dimension and tracking events.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TailedBeastModeSystem {
	public static final String REQUIREMENT_ID = "tailed_beast_stage_1";
	public static final String STAGE_TWO_REQUIREMENT_ID = "tailed_beast_stage_2";
	public static final String STAGE_THREE_REQUIREMENT_ID = "tailed_beast_stage_3";
	public static final String FULL_MODE_REQUIREMENT_ID = "tailed_beast_mode";
	public static final String CHAKRA_MODE_REQUIREMENT_ID = "tailed_beast_chakra_mode";
	public static final String CHAKRA_MODE_TWO_REQUIREMENT_ID = "tailed_beast_chakra_mode_2";
	public static final int STAGE = 1;
	public static final int TAIL_COUNT = 1;
	/**
	 * All six tailed-beast requirement ids, not just the one this class casts; membership here is
	 * what sends a requirement through the lore gate in canUseLoreAssignedRequirement.
	 */
	private static final Set<String> TAILED_BEAST_REQUIREMENT_IDS =
			Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(REQUIREMENT_ID, STAGE_TWO_REQUIREMENT_ID,
					STAGE_THREE_REQUIREMENT_ID, FULL_MODE_REQUIREMENT_ID, CHAKRA_MODE_REQUIREMENT_ID,
					CHAKRA_MODE_TWO_REQUIREMENT_ID)));

	/**
	 * Key under which the whole mode compound lives in the player's persistent data; its valid
	 * presence is what isActive reports, and every end or clear path removes it.
	 */
	private static final String ACTIVE_STATE_KEY = "iceeramen_tailed_beast_stage_1_state";
	/**
	 * Field names inside the stored compound; toNbt writes every one and fromNbt requires each, so
	 * renaming a key makes state saved under the old name fail validation and be cleared.
	 */
	private static final String REQUIREMENT_KEY = "requirement";
	private static final String STAGE_KEY = "stage";
	private static final String TAIL_COUNT_KEY = "tails";
	private static final String ACTIVATION_TICK_KEY = "activation_tick";
	private static final String VISUAL_SEED_KEY = "visual_seed";
	private static final String BEAST_ID_KEY = "beast_id";
	private static final String SLOT_KEY = "slot";

	/**
	 * NBT tag type ids passed to the typed contains check, so a key stored with the wrong type
	 * counts as missing.
	 */
	private static final int TAG_INT = 3;
	private static final int TAG_LONG = 4;
	private static final int TAG_STRING = 8;
	private static final int TAG_COMPOUND = 10;
	/**
	 * Fixed modifier ids let applyModifier find and replace its own modifier on each refresh
	 * instead of stacking a new one.
	 */
	private static final UUID HEALTH_MODIFIER_ID = UUID.fromString("63d247eb-ddda-4132-8c74-6a6278436370");
	private static final UUID SPEED_MODIFIER_ID = UUID.fromString("a6db35f2-4274-4bc9-b366-0bd35924210b");

	private TailedBeastModeSystem() {
	}

	/**
	 * Null returns false before the set lookup.
	 */
	public static boolean isTailedBeastRequirement(String requirementId) {
		return requirementId != null && TAILED_BEAST_REQUIREMENT_IDS.contains(requirementId);
	}

	/**
	 * Requirements outside the tailed-beast set pass straight through, so callers can send every
	 * requirement through this gate. For tailed-beast ids, a server player first has lore
	 * authority reconciled, then the current selection must be known and authorized; notify only
	 * decides whether a refused server player gets a message.
	 */
	public static boolean canUseLoreAssignedRequirement(LivingEntity entity, String requirementId, boolean notify) {
		if (!isTailedBeastRequirement(requirementId)) {
			return true;
		}
		if (entity instanceof ServerPlayerEntity) {
			TailedBeastCollectionService.reconcileLoreAuthority((ServerPlayerEntity) entity);
		}
		if (hasLoreAuthorizedSelection(entity)) {
			return true;
		}
		if (notify && entity instanceof ServerPlayerEntity) {
			ShinobiUnlockService.message((ServerPlayerEntity) entity,
					"Tailed Beasts are assigned through server lore this season.");
		}
		return false;
	}

	/**
	 * Needs both a registered id for the entity's current selection and lore authorization for
	 * that same id; a null entity is never authorized.
	 */
	public static boolean hasLoreAuthorizedSelection(LivingEntity entity) {
		if (entity == null) {
			return false;
		}
		String beastId = TailedBeastCollectionService.getSelectedId(entity);
		return TailedBeastDefinitionRegistry.isKnownId(beastId)
				&& TailedBeastCollectionService.isLoreAuthorized(entity, beastId);
	}

	/**
	 * Cast entry point. It returns true both when it activates and when it deactivates. A slot
	 * that is not the mode slot throws, while a lore or chakra refusal returns false.
	 */
	public static boolean toggleStageOne(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context,
				"Tailed Beast Cloak cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!ShinobiBuildSystem.isModeSlot(castContext.getSlot())) {
			throw new IllegalArgumentException(
					"Tailed Beast Cloak must be assigned to the mode slot, received slot " + castContext.getSlot() + ".");
		}
		if (!canUseLoreAssignedRequirement(player, REQUIREMENT_ID, true)) {
			return false;
		}
		// Deactivation comes before the chakra spend, so turning the cloak off costs nothing and
		// starts the cooldown through endActiveMode.
		if (isActive(player)) {
			return endActiveMode(player, true);
		}

		String beastId = TailedBeastCollectionService.getSelectedId(player);
		if (!TailedBeastDefinitionRegistry.isKnownId(beastId)
				|| !TailedBeastCollectionService.isLoreAuthorized(player, beastId)) {
			ShinobiUnlockService.message(player, "Tailed Beasts are assigned through server lore this season.");
			return false;
		}

		// Chakra is spent only after every check passes; if spending fails, no state is written.
		JutsuRequirement requirement = requireStageOneRequirement();
		if (!castContext.spendChakra(requirement.getChakraCost())) {
			return false;
		}
		// Runs after chakra is paid and just before startMode, so other modes are cleared only for
		// a cast that goes on to activate.
		JutsuCombatService.clearOtherActiveModes(player, REQUIREMENT_ID);
		startMode(player, castContext.getSlot());
		return true;
	}

	/**
	 * Because readState validates, this check can itself delete stale or unauthorized state as a
	 * side effect.
	 */
	public static boolean isActive(LivingEntity entity) {
		return readState(entity) != null;
	}

	/**
	 * Snapshot for visuals that leaves out the slot; null when the mode is inactive or the stored
	 * state was just rejected.
	 */
	public static ActiveState getActiveState(LivingEntity entity) {
		ModeState state = readState(entity);
		return state == null
				? null
				: new ActiveState(state.beastId, state.activationGameTick, state.visualSeed);
	}

	/**
	 * Bonus is the fortitude-derived maximum health times the tier fraction; for example, a
	 * derived maximum of 40 with a fraction of 0.25 gives 10 extra health points.
	 */
	public static double calculateHealthBonus(double effectiveFortitude,
			TailedBeastStageOneBalance balance) {
		if (balance == null) {
			throw new IllegalArgumentException(
					"Tailed Beast Stage 1 health calculation requires a balance tier.");
		}
		return ShinobiBuildSystem.calculateFortitudeDerivedPlayerMaxHealth(effectiveFortitude)
				* balance.getHealthBonusFraction();
	}

	/**
	 * Inactive players get their damage back after validation only. A stored beast that has lost
	 * lore authorization clears the mode and also returns unscaled damage. Otherwise the beast's
	 * tier multiplier applies.
	 */
	public static float applyJutsuDamageBonus(ServerPlayerEntity player, float statScaledDamage) {
		requireServerPlayer(player, "Tailed Beast Cloak jutsu scaling");
		ModeState state = readState(player);
		if (state == null) {
			return requireValidJutsuDamage(statScaledDamage);
		}
		if (!TailedBeastCollectionService.isLoreAuthorized(player, state.beastId)) {
			clearLifecycleState(player);
			return requireValidJutsuDamage(statScaledDamage);
		}
		return applyJutsuDamageBonus(statScaledDamage, TailedBeastStageOneBalance.forBeastId(state.beastId));
	}

	/**
	 * Pure scaling step. For example, 12.0 damage with a multiplier of 1.5 returns 18.0. A product
	 * that overflows to infinity throws instead of returning.
	 */
	static float applyJutsuDamageBonus(float statScaledDamage, TailedBeastStageOneBalance balance) {
		if (balance == null) {
			throw new IllegalArgumentException(
					"Tailed Beast Stage 1 jutsu scaling requires a balance tier.");
		}
		float validatedDamage = requireValidJutsuDamage(statScaledDamage);
		float scaled = (float) (validatedDamage * balance.getJutsuDamageMultiplier());
		if (!Float.isFinite(scaled)) {
			throw new IllegalStateException(
					"Tailed Beast Cloak jutsu damage overflowed: " + statScaledDamage + ".");
		}
		return scaled;
	}

	/**
	 * Rejects NaN, infinities and negatives; zero passes through unchanged.
	 */
	private static float requireValidJutsuDamage(float statScaledDamage) {
		if (!Float.isFinite(statScaledDamage) || statScaledDamage < 0.0F) {
			throw new IllegalArgumentException(
					"Tailed Beast Cloak jutsu damage must be finite and non-negative: "
							+ statScaledDamage + ".");
		}
		return statScaledDamage;
	}

	/**
	 * Returns true only when a valid state was removed. With no state it still strips both
	 * modifiers, so leftover bonuses are cleaned up even when the mode is off. Death passes false
	 * and skips the cooldown.
	 */
	public static boolean endActiveMode(ServerPlayerEntity player, boolean applyCooldown) {
		requireServerPlayer(player, "Tailed Beast Cloak deactivation");
		ModeState state = readState(player);
		if (state == null) {
			removeGameplayModifiers(player);
			return false;
		}

		// The state was read above before this removal because the cooldown below needs its stored
		// slot.
		player.getPersistentData().func_82580_o(ACTIVE_STATE_KEY);
		removeGameplayModifiers(player);
		TailedBeastVisualNetwork.sendInactive(player);
		if (applyCooldown) {
			JutsuRequirement requirement = requireStageOneRequirement();
			JutsuCombatService.finishModernChannel(
					player, REQUIREMENT_ID, state.slot, requirement.getCooldownTicks());
		}
		return true;
	}

	/**
	 * Inspects the stored compound directly rather than through readState, and returns true when
	 * it cleared something. With no key it only strips leftover modifiers. A non-compound,
	 * missing, unknown or unauthorized beast id, or any field fromNbt rejects, clears everything.
	 * A valid state is kept and returns false.
	 */
	public static boolean reconcileActiveLoreAuthority(ServerPlayerEntity player) {
		requireServerPlayer(player, "Tailed Beast Cloak lore reconciliation");
		CompoundNBT persistentData = player.getPersistentData();
		if (!persistentData.func_74764_b(ACTIVE_STATE_KEY)) {
			return removeGameplayModifiers(player);
		}
		if (!persistentData.func_150297_b(ACTIVE_STATE_KEY, TAG_COMPOUND)) {
			return clearLifecycleState(player);
		}
		CompoundNBT stored = persistentData.func_74775_l(ACTIVE_STATE_KEY);
		if (!stored.func_150297_b(BEAST_ID_KEY, TAG_STRING)) {
			return clearLifecycleState(player);
		}
		String beastId = stored.func_74779_i(BEAST_ID_KEY);
		if (!TailedBeastDefinitionRegistry.isKnownId(beastId)
				|| !TailedBeastCollectionService.isLoreAuthorized(player, beastId)) {
			return clearLifecycleState(player);
		}
		try {
			// Called only to validate; the built state is discarded.
			ModeState.fromNbt(stored);
			return false;
		} catch (IllegalArgumentException | IllegalStateException malformed) {
			return clearLifecycleState(player);
		}
	}

	/**
	 * Lets another mode's activation end this one: an allowed id of this cloak keeps an active
	 * cloak running, while any other id ends it with cooldown. Returns true only if a state was
	 * actually ended.
	 */
	public static boolean forceEndUnless(ServerPlayerEntity player, String allowedRequirementId) {
		if (REQUIREMENT_ID.equals(allowedRequirementId) && isActive(player)) {
			return false;
		}
		return endActiveMode(player, true);
	}

	/**
	 * Runs on the server in the end phase when ticks existed is a multiple of 20 (0, 20, 40, …),
	 * so fortitude changes or lost authorization take effect within about a second. Inactive
	 * players have both modifiers stripped.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)
				|| event.player.field_70170_p == null || event.player.field_70170_p.field_72995_K
				|| event.player.field_70173_aa % 20 != 0) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		if (isActive(player)) {
			refreshGameplayModifiers(player);
		} else {
			removeGameplayModifiers(player);
		}
	}

	/**
	 * Death ends the mode without a cooldown.
	 */
	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			endActiveMode((ServerPlayerEntity) event.getEntityLiving(), false);
		}
	}

	/**
	 * Logout ends the mode with a cooldown, so the key is gone from persistent data when the
	 * player leaves.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			endActiveMode((ServerPlayerEntity) event.getPlayer(), true);
		}
	}

	/**
	 * Lowest priority, and canceled events are not received, so the mode ends only for travel no
	 * other handler has stopped.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
	public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayerEntity) {
			endActiveMode((ServerPlayerEntity) event.getEntity(), true);
		}
	}

	/**
	 * If the travel handler already ended the mode, this finds no state and only strips modifiers.
	 */
	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			endActiveMode((ServerPlayerEntity) event.getPlayer(), true);
		}
	}

	/**
	 * Clears both the old and new player entities without a cooldown, so neither carries the key
	 * or modifiers past the clone.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayerEntity) {
			clearLifecycleState((ServerPlayerEntity) event.getOriginal());
		}
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			clearLifecycleState((ServerPlayerEntity) event.getPlayer());
		}
	}

	/**
	 * Respawn and login both reset any leftover key and modifiers without a cooldown.
	 */
	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			clearLifecycleState((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			clearLifecycleState((ServerPlayerEntity) event.getPlayer());
		}
	}

	/**
	 * A player who starts tracking a living entity receives that entity's current cloak visual.
	 * Player targets with no state get an explicit inactive packet; other entities with no state
	 * get nothing.
	 */
	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity)
				|| !(event.getTarget() instanceof LivingEntity)) {
			return;
		}
		LivingEntity target = (LivingEntity) event.getTarget();
		ActiveState state = getActiveState(target);
		if (state != null) {
			TailedBeastVisualNetwork.sendActiveTo((ServerPlayerEntity) event.getPlayer(), target, state);
		} else if (target instanceof ServerPlayerEntity) {
			TailedBeastVisualNetwork.sendInactiveTo((ServerPlayerEntity) event.getPlayer(), target);
		}
	}

	/**
	 * These checks throw rather than return false, because toggleStageOne has already vetted the
	 * cast; a bad slot, existing state, negative game time or unauthorized selection here is
	 * treated as an error.
	 */
	private static void startMode(ServerPlayerEntity player, int slot) {
		requireServerPlayer(player, "Tailed Beast Cloak activation");
		if (!ShinobiBuildSystem.isModeSlot(slot)) {
			throw new IllegalArgumentException(
					"Tailed Beast Cloak activation requires the mode slot, received " + slot + ".");
		}
		if (readState(player) != null) {
			throw new IllegalStateException("Tailed Beast Cloak is already active.");
		}
		long activationGameTick = player.field_70170_p.func_82737_E();
		if (activationGameTick < 0L) {
			throw new IllegalStateException(
					"Tailed Beast Cloak activation tick cannot be negative: " + activationGameTick + ".");
		}
		// The seed goes into ActiveState so every viewer gets the same visual seed for this
		// activation.
		long visualSeed = player.func_70681_au().nextLong();
		String beastId = TailedBeastCollectionService.getSelectedId(player);
		if (!TailedBeastDefinitionRegistry.isKnownId(beastId)
				|| !TailedBeastCollectionService.isLoreAuthorized(player, beastId)) {
			throw new IllegalStateException(
					"Tailed Beast Cloak activation requires a lore-authorized selected Tailed Beast.");
		}
		ModeState state = new ModeState(beastId, activationGameTick, visualSeed, slot);
		// Written before refreshGameplayModifiers because that method reads the state back from
		// persistent data.
		player.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, state.toNbt());
		refreshGameplayModifiers(player);
		TailedBeastVisualNetwork.sendActive(player,
				new ActiveState(beastId, activationGameTick, visualSeed));
	}

	/**
	 * Unconditional reset with no cooldown; returns true if a key was present or a modifier was
	 * removed.
	 */
	private static boolean clearLifecycleState(ServerPlayerEntity player) {
		if (player == null) {
			return false;
		}
		boolean hadState = player.getPersistentData().func_74764_b(ACTIVE_STATE_KEY);
		player.getPersistentData().func_82580_o(ACTIVE_STATE_KEY);
		boolean removedModifiers = removeGameplayModifiers(player);
		// The inactive packet goes out only when a key existed and the player is server-side with
		// a positive entity id.
		if (hadState && player.field_70170_p != null && !player.field_70170_p.field_72995_K
				&& player.func_145782_y() > 0) {
			TailedBeastVisualNetwork.sendInactive(player);
		}
		return hadState || removedModifiers;
	}

	/**
	 * Re-reads the state, clears it if authorization is gone, then sets health from current
	 * fortitude and speed from the tier. Health and maximum are captured first so that a changed
	 * health modifier can rescale current health to the same fraction.
	 */
	private static void refreshGameplayModifiers(ServerPlayerEntity player) {
		ModeState state = readState(player);
		if (state == null) {
			removeGameplayModifiers(player);
			return;
		}
		if (!TailedBeastCollectionService.isLoreAuthorized(player, state.beastId)) {
			clearLifecycleState(player);
			return;
		}
		TailedBeastStageOneBalance balance = TailedBeastStageOneBalance.forBeastId(state.beastId);
		float healthBefore = player.func_110143_aJ();
		float maximumHealthBefore = player.func_110138_aP();

		double healthBonus = calculateHealthBonus(
				ShinobiBuildSystem.getEffectiveStat(player, "fortitude"), balance);
		// Health bonus is added as flat points. Speed uses MULTIPLY_TOTAL, so for example a 0.2
		// bonus makes final speed 1.2 times its value.
		boolean healthChanged = applyModifier(player.func_110148_a(Attributes.field_233818_a_), HEALTH_MODIFIER_ID,
				"Tailed Beast Cloak Fortitude Health", healthBonus, AttributeModifier.Operation.ADDITION);
		applyModifier(player.func_110148_a(Attributes.field_233821_d_), SPEED_MODIFIER_ID,
				"Tailed Beast Cloak Movement Speed", balance.getMovementSpeedBonus(),
				AttributeModifier.Operation.MULTIPLY_TOTAL);
		if (healthChanged) {
			preserveHealthPercentage(player, healthBefore, maximumHealthBefore);
		}
	}

	/**
	 * Captures health first so that losing the bonus keeps the fraction; for example, 30 of 40
	 * becomes 15 of 20. Returns true if either modifier was present.
	 */
	private static boolean removeGameplayModifiers(ServerPlayerEntity player) {
		float healthBefore = player.func_110143_aJ();
		float maximumHealthBefore = player.func_110138_aP();
		boolean healthChanged = removeModifier(player.func_110148_a(Attributes.field_233818_a_), HEALTH_MODIFIER_ID);
		boolean speedChanged = removeModifier(player.func_110148_a(Attributes.field_233821_d_), SPEED_MODIFIER_ID);
		if (healthChanged) {
			preserveHealthPercentage(player, healthBefore, maximumHealthBefore);
		}
		return healthChanged || speedChanged;
	}

	/**
	 * Returns false for a missing attribute or an identical existing modifier. Otherwise it
	 * removes the old one and adds a new one unless the amount is zero, in which case it only
	 * removes but still returns true. A negative or non-finite amount throws.
	 */
	private static boolean applyModifier(ModifiableAttributeInstance attribute, UUID modifierId,
			String name, double amount, AttributeModifier.Operation operation) {
		if (attribute == null) {
			return false;
		}
		if (!Double.isFinite(amount) || amount < 0.0D) {
			throw new IllegalStateException(
					name + " must be finite and non-negative: " + amount + ".");
		}
		AttributeModifier existing = attribute.func_111127_a(modifierId);
		if (isExactModifier(existing, amount, operation)) {
			return false;
		}
		attribute.func_188479_b(modifierId);
		if (amount > 0.0D) {
			attribute.func_233769_c_(new AttributeModifier(modifierId, name, amount, operation));
		}
		return true;
	}

	/**
	 * The 1e-7 tolerance keeps recalculated bonuses that differ only by rounding from replacing
	 * the modifier and rescaling health every refresh.
	 */
	static boolean isExactModifier(AttributeModifier existing, double amount,
			AttributeModifier.Operation operation) {
		return existing != null && Double.isFinite(amount)
				&& Math.abs(existing.func_111164_d() - amount) < 1.0E-7D
				&& existing.func_220375_c() == operation;
	}

	/**
	 * Removes only when present, so the result tells the caller whether health needs rescaling.
	 */
	private static boolean removeModifier(ModifiableAttributeInstance attribute, UUID modifierId) {
		if (attribute == null || attribute.func_111127_a(modifierId) == null) {
			return false;
		}
		attribute.func_188479_b(modifierId);
		return true;
	}

	private static void preserveHealthPercentage(ServerPlayerEntity player, float healthBefore,
			float maximumHealthBefore) {
		player.func_70606_j(calculateHealthAtPreservedPercentage(
				healthBefore, maximumHealthBefore, player.func_110138_aP()));
	}

	/**
	 * Ratio of old health to old maximum, clamped to 0–1, applied to the new maximum. For example,
	 * 15 of 20 with a new maximum of 30 gives 22.5. Health above the old maximum clamps to a full
	 * new maximum. A non-positive or non-finite old maximum gives a ratio of 0.
	 */
	static float calculateHealthAtPreservedPercentage(float healthBefore,
			float maximumHealthBefore, float maximumHealthAfter) {
		if (!Float.isFinite(healthBefore) || healthBefore < 0.0F) {
			throw new IllegalStateException(
					"Tailed Beast Cloak encountered invalid player health: " + healthBefore + ".");
		}
		if (!Float.isFinite(maximumHealthAfter) || maximumHealthAfter < 0.0F) {
			throw new IllegalStateException(
					"Tailed Beast Cloak encountered invalid maximum health: " + maximumHealthAfter + ".");
		}
		double healthRatio = Float.isFinite(maximumHealthBefore) && maximumHealthBefore > 0.0F
				? (double) healthBefore / maximumHealthBefore
				: 0.0D;
		if (!Double.isFinite(healthRatio)) {
			healthRatio = 0.0D;
		}
		healthRatio = Math.max(0.0D, Math.min(1.0D, healthRatio));
		return (float) Math.min(maximumHealthAfter, maximumHealthAfter * healthRatio);
	}

	/**
	 * Returns null when there is no key. A non-compound or a field fromNbt rejects clears the
	 * state. For server players, it also clears when the beast id is missing, unknown or not
	 * lore-authorized. Other entities skip the authorization check and are cleared only when
	 * fromNbt throws.
	 */
	private static ModeState readState(LivingEntity entity) {
		if (entity == null) {
			return null;
		}
		CompoundNBT persistentData = entity.getPersistentData();
		if (!persistentData.func_74764_b(ACTIVE_STATE_KEY)) {
			return null;
		}
		if (!persistentData.func_150297_b(ACTIVE_STATE_KEY, TAG_COMPOUND)) {
			rejectStoredState(entity);
			return null;
		}
		CompoundNBT stored = persistentData.func_74775_l(ACTIVE_STATE_KEY);
		if (entity instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) entity;
			if (!stored.func_150297_b(BEAST_ID_KEY, TAG_STRING)) {
				clearLifecycleState(player);
				return null;
			}
			String restoredBeastId = stored.func_74779_i(BEAST_ID_KEY);
			if (!TailedBeastDefinitionRegistry.isKnownId(restoredBeastId)
					|| !TailedBeastCollectionService.isLoreAuthorized(player, restoredBeastId)) {
				clearLifecycleState(player);
				return null;
			}
		}
		try {
			return ModeState.fromNbt(stored);
		} catch (IllegalArgumentException | IllegalStateException malformed) {
			rejectStoredState(entity);
			return null;
		}
	}

	/**
	 * Players get full cleanup with modifier removal and an inactive packet; other entities only
	 * lose the key.
	 */
	private static void rejectStoredState(LivingEntity entity) {
		if (entity instanceof ServerPlayerEntity) {
			clearLifecycleState((ServerPlayerEntity) entity);
		} else if (entity != null) {
			entity.getPersistentData().func_82580_o(ACTIVE_STATE_KEY);
		}
	}

	/**
	 * Looked up on each use; a missing requirement or a slot type other than "mode" throws at cast
	 * or cooldown time.
	 */
	private static JutsuRequirement requireStageOneRequirement() {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(REQUIREMENT_ID);
		if (requirement == null) {
			throw new IllegalStateException("Missing Tailed Beast Cloak jutsu requirement.");
		}
		if (!"mode".equals(requirement.getSlotType())) {
			throw new IllegalStateException("Tailed Beast Cloak requirement must use the mode slot type.");
		}
		return requirement;
	}

	/**
	 * Rejects null, worldless and client-side players.
	 */
	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		}
	}

	/**
	 * The typed readers throw IllegalStateException, which readState and
	 * reconcileActiveLoreAuthority catch as malformed state.
	 */
	private static int requireInt(CompoundNBT state, String key) {
		if (!state.func_150297_b(key, TAG_INT)) {
			throw new IllegalStateException("Tailed Beast Cloak state requires integer field '" + key + "'.");
		}
		return state.func_74762_e(key);
	}

	private static long requireLong(CompoundNBT state, String key) {
		if (!state.func_150297_b(key, TAG_LONG)) {
			throw new IllegalStateException("Tailed Beast Cloak state requires long field '" + key + "'.");
		}
		return state.func_74763_f(key);
	}

	private static String requireString(CompoundNBT state, String key) {
		if (!state.func_150297_b(key, TAG_STRING)) {
			throw new IllegalStateException("Tailed Beast Cloak state requires string field '" + key + "'.");
		}
		return state.func_74779_i(key);
	}

	/**
	 * Immutable view for visual packets. The beast id is replaced by the registry definition's own
	 * id, and stage, tail count and stage id are always this class's constants.
	 */
	public static final class ActiveState {
		private final String beastId;
		private final long activationGameTick;
		private final long visualSeed;

		private ActiveState(String beastId, long activationGameTick, long visualSeed) {
			this.beastId = TailedBeastDefinitionRegistry.require(beastId).getId();
			if (activationGameTick < 0L) {
				throw new IllegalArgumentException("Tailed Beast Cloak activation tick cannot be negative.");
			}
			this.activationGameTick = activationGameTick;
			this.visualSeed = visualSeed;
		}

		public String getStageId() {
			return REQUIREMENT_ID;
		}

		public int getStage() {
			return STAGE;
		}

		public int getTailCount() {
			return TAIL_COUNT;
		}

		public String getBeastId() {
			return beastId;
		}

		public long getActivationGameTick() {
			return activationGameTick;
		}

		public long getVisualSeed() {
			return visualSeed;
		}
	}

	/**
	 * Full stored record including the slot; the constructor rejects a negative activation tick
	 * and a non-mode slot, whether the values come from a new activation or from NBT.
	 */
	private static final class ModeState {
		private final String beastId;
		private final long activationGameTick;
		private final long visualSeed;
		private final int slot;

		private ModeState(String beastId, long activationGameTick, long visualSeed, int slot) {
			this.beastId = TailedBeastDefinitionRegistry.require(beastId).getId();
			if (activationGameTick < 0L) {
				throw new IllegalStateException(
						"Tailed Beast Cloak state has a negative activation tick: "
								+ activationGameTick + ".");
			}
			if (!ShinobiBuildSystem.isModeSlot(slot)) {
				throw new IllegalStateException(
						"Tailed Beast Cloak state has invalid mode slot " + slot + ".");
			}
			this.activationGameTick = activationGameTick;
			this.visualSeed = visualSeed;
			this.slot = slot;
		}

		/**
		 * Constant fields are written too, so fromNbt can reject a compound from a different stage
		 * or tail count.
		 */
		private CompoundNBT toNbt() {
			CompoundNBT state = new CompoundNBT();
			state.func_74778_a(REQUIREMENT_KEY, REQUIREMENT_ID);
			state.func_74768_a(STAGE_KEY, STAGE);
			state.func_74768_a(TAIL_COUNT_KEY, TAIL_COUNT);
			state.func_74778_a(BEAST_ID_KEY, beastId);
			state.func_74772_a(ACTIVATION_TICK_KEY, activationGameTick);
			state.func_74772_a(VISUAL_SEED_KEY, visualSeed);
			state.func_74768_a(SLOT_KEY, slot);
			return state;
		}

		/**
		 * Checks the requirement id, stage and tail count, then reads the beast id, tick, seed and
		 * slot; the first missing, mistyped or mismatched field throws, and the constructor's
		 * checks run last.
		 */
		private static ModeState fromNbt(CompoundNBT state) {
			String requirementId = requireString(state, REQUIREMENT_KEY);
			if (!REQUIREMENT_ID.equals(requirementId)) {
				throw new IllegalStateException(
						"Tailed Beast Cloak state has unknown requirement id: " + requirementId + ".");
			}
			int stage = requireInt(state, STAGE_KEY);
			if (stage != STAGE) {
				throw new IllegalStateException("Tailed Beast Cloak state has invalid stage " + stage + ".");
			}
			int tailCount = requireInt(state, TAIL_COUNT_KEY);
			if (tailCount != TAIL_COUNT) {
				throw new IllegalStateException(
						"Tailed Beast Cloak state must contain exactly one tail, received " + tailCount + ".");
			}
			String beastId = requireString(state, BEAST_ID_KEY);
			return new ModeState(beastId,
					requireLong(state, ACTIVATION_TICK_KEY), requireLong(state, VISUAL_SEED_KEY),
					requireInt(state, SLOT_KEY));
		}
	}
}
