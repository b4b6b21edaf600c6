/*
 * Runs the server-side life of a Chidori Current channel for players and NPCs. A cast spawns a
 * controller entity, and the owner's persistent data keeps that entity's id and, for players only,
 * its combat slot. getActiveCurrent resolves this handle, drops a stale id and rescans the world
 * to bind a live controller again. A melee attack or melee hurt from an owner with a live
 * controller is cancelled and turned into a release. Death, logout and a change of dimension force
 * the channel to end, and a leftover slot tag with no controller is finished by putting that slot
 * on the full cooldown.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.RegistryKey;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChidoriCurrentJutsuCastHelper {

	/**
	 * Used as the cast requirement id, as the controller's requirement id for NPCs, and as the
	 * cooldown key in applyFullCooldown.
	 */
	public static final String REQUIREMENT_ID = "sasuke_uchiha_chidori_current";
	public static final String CONTROL_SOURCE = "iceeramen:chidori_current";

	/**
	 * Passed to configurePlayer for player casts; NPC casts take their damage from the caller
	 * instead.
	 */
	public static final int PLAYER_DAMAGE = 14;
	public static final int ROOT_AND_SILENCE_TICKS = 80;
	/**
	 * 640 ticks is 32 seconds at the standard 20 ticks per second.
	 */
	public static final int FULL_COOLDOWN_TICKS = 640;

	/**
	 * Holds the controller's entity id in the owner's persistent data; a missing tag or an id of 0
	 * or less counts as no handle.
	 */
	private static final String ACTIVE_CURRENT_KEY = "iceeramen_active_chidori_current";
	/**
	 * Set only for players, and it outlives the controller, so a detached channel can still be
	 * finished on its slot.
	 */
	private static final String ACTIVE_CURRENT_SLOT_KEY = "iceeramen_active_chidori_current_slot";
	/**
	 * NBT type code that hasKey-style checks treat as matching any numeric tag type.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	private ChidoriCurrentJutsuCastHelper() {
	}

	public static boolean startChidoriCurrent(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context,
				"Chidori Current cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// A second cast while a controller is live fails with no message and charges nothing.
		if (getActiveCurrent(player) != null) {
			castContext.suppressFailureMessage();
			return false;
		}
		/* A leftover slot tag without a live controller means an earlier
		 * Current was detached; finish it with the full cooldown instead of
		 * casting again. */
		if (player.getPersistentData().func_150297_b(ACTIVE_CURRENT_SLOT_KEY,
				TAG_ANY_NUMERIC)) {
			finishDetachedPlayerState(player);
			castContext.suppressFailureMessage();
			return false;
		}
		/* Runs the context's spend checks without charging anything yet. */
		if (!castContext.spendChakra(0.0)) {
			return false;
		}
		// Affordability of the real cost is checked before replaceFor, so other hand techniques
		// are only cleared when this cast can be paid.
		if (!JutsuCombatService.hasMoveChakra(player,
				castContext.getRequirement().getChakraCost(),
				"Chidori Current chakra affordability")) {
			return false;
		}
		/* Clear any other hand technique first, then charge the real cost. */
		ExclusiveHandTechniqueCoordinator.replaceFor(player, REQUIREMENT_ID);
		// The same thread confirmed the cost just above, so a failed spend here breaks an
		// invariant and throws instead of returning false.
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			throw new IllegalStateException(
					"Chidori Current chakra changed after a same-thread affordability check.");
		}
		LightningJutsuEntities.ChidoriCurrentEntity current =
				new LightningJutsuEntities.ChidoriCurrentEntity(
						LightningJutsuEntities.CHIDORI_CURRENT, player.field_70170_p);
		current.configurePlayer(player, castContext.getSlot(),
				castContext.getRequirement().getId(), PLAYER_DAMAGE);
		// If the world does not add the entity, the chakra already spent is not returned and only
		// the cooldown is applied.
		if (!player.field_70170_p.func_217376_c(current)) {
			/* Spawn failed: the slot still goes on full cooldown. */
			applyFullCooldown(player, castContext.getSlot());
			castContext.suppressFailureMessage();
			return false;
		}
		// getActiveCurrent returned null above, so no other live controller is bound here and
		// setActive should not throw.
		setActive(player, current);
		/* The cast sound plays only after the cast has fully started. */
		JutsuSoundHelper.playChidoriCast(player);
		return true;
	}

	/**
	 * Bad world or entity state returns false, while bad numbers throw; for example damage NaN,
	 * damage 0, cooldownTicks 0 or recoveryTicks -1 all throw.
	 */
	public static boolean startNpcChidoriCurrent(LivingEntity caster,
			LivingEntity target, float damage, int cooldownTicks,
			int recoveryTicks) {
		if (caster == null || target == null || caster.field_70170_p == null
				|| caster.field_70170_p.field_72995_K || !caster.func_70089_S()
				|| !target.func_70089_S()) {
			return false;
		}
		if (!Float.isFinite(damage) || damage <= 0.0F || cooldownTicks <= 0
				|| recoveryTicks < 0) {
			throw new IllegalArgumentException(
					"NPC Chidori Current requires positive damage/cooldown and non-negative recovery.");
		}
		// An NPC may run only one of Chidori and Chidori Current at a time.
		if (getActiveCurrent(caster) != null
				|| ChidoriJutsuCastHelper.getActiveChidori(caster) != null) {
			return false;
		}
		LightningJutsuEntities.ChidoriCurrentEntity current =
				new LightningJutsuEntities.ChidoriCurrentEntity(
						LightningJutsuEntities.CHIDORI_CURRENT,
						caster.field_70170_p);
		current.configureNpc(caster, target, REQUIREMENT_ID, damage, cooldownTicks,
				recoveryTicks);
		// Unlike the player path, a failed NPC spawn applies no cooldown.
		if (!caster.field_70170_p.func_217376_c(current)) {
			return false;
		}
		setActive(caster, current);
		JutsuSoundHelper.playChidoriCast(caster);
		return true;
	}

	public static boolean hasActiveCurrent(LivingEntity owner) {
		return getActiveCurrent(owner) != null;
	}

	/**
	 * Clears the active-controller handle of a non-player owner. Players are
	 * left untouched.
	 */
	public static void clearNpcActiveState(LivingEntity owner) {
		if (owner == null || owner instanceof ServerPlayerEntity) {
			return;
		}
		owner.getPersistentData().func_82580_o(ACTIVE_CURRENT_KEY);
	}

	/**
	 * Resolves the stored id to a controller that is alive, owned by this entity and not finished;
	 * otherwise it removes the id and may rescan the world.
	 */
	public static LightningJutsuEntities.ChidoriCurrentEntity getActiveCurrent(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null) {
			return null;
		}
		CompoundNBT data = owner.getPersistentData();
		boolean shouldRecover = false;
		if (data.func_150297_b(ACTIVE_CURRENT_KEY, TAG_ANY_NUMERIC)) {
			shouldRecover = true;
			int entityId = data.func_74762_e(ACTIVE_CURRENT_KEY);
			// func_73045_a looks up the entity by id in the owner's current world, so a controller
			// left in another dimension is not found here.
			Entity entity = entityId > 0 ? owner.field_70170_p.func_73045_a(entityId) : null;
			if (entity instanceof LightningJutsuEntities.ChidoriCurrentEntity) {
				LightningJutsuEntities.ChidoriCurrentEntity current =
						(LightningJutsuEntities.ChidoriCurrentEntity) entity;
				if (current.func_70089_S() && current.isOwnedBy(owner)
						&& !current.isFinished()) {
					return current;
				}
			}
			// Any id that failed the checks above is removed so it is not looked up again.
			data.func_82580_o(ACTIVE_CURRENT_KEY);
		}
		// && binds tighter than ||: a rescan happens when an id tag existed, or when a player
		// still carries a slot tag.
		shouldRecover = shouldRecover || owner instanceof ServerPlayerEntity
				&& data.func_150297_b(ACTIVE_CURRENT_SLOT_KEY, TAG_ANY_NUMERIC);
		if (!shouldRecover) {
			return null;
		}
		/* The stored handle is stale or missing; look for a live controller
		 * owned by this entity and bind it again. */
		LightningJutsuEntities.ChidoriCurrentEntity recovered = findActiveForOwner(owner);
		if (recovered != null) {
			// Writes the found controller's id back, and its slot for players.
			setActive(owner, recovered);
		}
		return recovered;
	}

	/**
	 * Only a server-side player that is present and alive can release; a release needs a live
	 * controller and is then decided by beginPlayerEmission.
	 */
	public static boolean tryRelease(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null
				|| player.field_70170_p.field_72995_K || player.field_70128_L
				|| !player.func_70089_S()) {
			return false;
		}
		LightningJutsuEntities.ChidoriCurrentEntity current = getActiveCurrent(player);
		return current != null && current.beginPlayerEmission(player);
	}

	/**
	 * Ends the live controller without an emission and returns false when there is none.
	 */
	public static boolean consumeForReplacement(ServerPlayerEntity player) {
		LightningJutsuEntities.ChidoriCurrentEntity active = getActiveCurrent(player);
		return active != null && active.consumeWithoutEmission(player);
	}

	/**
	 * Tries the live controller first; with none, a leftover slot tag still gets the full
	 * cooldown.
	 */
	public static boolean forceEndCurrent(ServerPlayerEntity player) {
		LightningJutsuEntities.ChidoriCurrentEntity active = getActiveCurrent(player);
		if (active != null && active.consumeWithoutEmission(player)) {
			return true;
		}
		/* No live controller: finish any detached state left in the player's
		 * data. */
		return finishDetachedPlayerState(player);
	}

	/**
	 * Clears the handle before the cooldown is applied, and throws on a null argument.
	 */
	static void finishPlayerChannel(ServerPlayerEntity player,
			ChidoriCurrentControllerEntity current) {
		if (player == null || current == null) {
			throw new IllegalArgumentException(
					"Chidori Current finish requires a player and active entity.");
		}
		clearActive(player, current);
		applyFullCooldown(player, current.getSlot());
	}

	/**
	 * Clears only when the stored id matches this controller, so a finishing old controller cannot
	 * erase a newer one's handle; the slot tag is removed only for players and only in that case.
	 */
	static void clearActive(LivingEntity owner, ChidoriCurrentControllerEntity current) {
		if (owner == null || current == null) {
			return;
		}
		CompoundNBT data = owner.getPersistentData();
		if (data.func_150297_b(ACTIVE_CURRENT_KEY, TAG_ANY_NUMERIC)
				&& data.func_74762_e(ACTIVE_CURRENT_KEY) == current.func_145782_y()) {
			data.func_82580_o(ACTIVE_CURRENT_KEY);
			if (owner instanceof ServerPlayerEntity) {
				data.func_82580_o(ACTIVE_CURRENT_SLOT_KEY);
			}
		}
	}

	/**
	 * Refuses a controller from another world, one not yet spawned or one not owned by this owner,
	 * and never displaces a different live, owned, unfinished controller. For example, if stored
	 * id 57 points to a finished controller and current has id 63, the tag is rewritten to 63 and
	 * true is returned.
	 */
	static boolean rebindActive(LivingEntity owner, ChidoriCurrentControllerEntity current) {
		if (owner == null || current == null || owner.field_70170_p != current.field_70170_p
				|| current.func_145782_y() <= 0 || !current.isOwnedBy(owner)) {
			return false;
		}
		CompoundNBT data = owner.getPersistentData();
		int storedId = data.func_150297_b(ACTIVE_CURRENT_KEY, TAG_ANY_NUMERIC)
				? data.func_74762_e(ACTIVE_CURRENT_KEY) : 0;
		Entity stored = storedId > 0 ? owner.field_70170_p.func_73045_a(storedId) : null;
		if (stored instanceof LightningJutsuEntities.ChidoriCurrentEntity && stored != current
				&& stored.func_70089_S()
				&& ((LightningJutsuEntities.ChidoriCurrentEntity) stored).isOwnedBy(owner)
				&& !((LightningJutsuEntities.ChidoriCurrentEntity) stored).isFinished()) {
			return false;
		}
		if (storedId != current.func_145782_y()) {
			data.func_74768_a(ACTIVE_CURRENT_KEY, current.func_145782_y());
		}
		// A player's slot tag is written when missing or different from the controller's slot.
		if (owner instanceof ServerPlayerEntity && (!data.func_150297_b(ACTIVE_CURRENT_SLOT_KEY, TAG_ANY_NUMERIC)
				|| data.func_74762_e(ACTIVE_CURRENT_SLOT_KEY) != current.getSlot())) {
			data.func_74768_a(ACTIVE_CURRENT_SLOT_KEY, current.getSlot());
		}
		return true;
	}

	/**
	 * HIGHEST priority and receiveCanceled mean the release also happens when another handler
	 * already cancelled the attack.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onAttackEntity(AttackEntityEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		if (hasActiveCurrent(player)) {
			event.setCanceled(true);
			tryRelease(player);
		}
	}

	/**
	 * A melee hit from a player holding an active Current is cancelled and
	 * releases the Current instead. Damage from the Current itself passes.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingHurt(LivingHurtEvent event) {
		// Damage whose type id is the Current's own passes, so hits from the controller never
		// trigger a release.
		if (event == null || event.getSource() == null
				|| "iceeramen_chidori_current".equals(event.getSource().func_76355_l())) {
			return;
		}
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
		ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
		if (attacker != null && hasActiveCurrent(attacker)) {
			event.setCanceled(true);
			tryRelease(attacker);
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			forceEndCurrent((ServerPlayerEntity) event.getEntityLiving());
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			// The channel is ended first, then the player's Chidori input sequence is cleared.
			forceEndCurrent(player);
			ChidoriInputNetwork.clearInputSequence(player);
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			// The origin world is passed because the controller stays behind there and a lookup in
			// the new world would miss it.
			forceEndForDimensionChange((ServerPlayerEntity) event.getPlayer(), event.getFrom());
		}
	}

	/**
	 * Scans every entity in the owner's server world and returns the closest eligible controller
	 * by squared distance; on equal distances the first one found is kept, and a non-server world
	 * gives null.
	 */
	private static LightningJutsuEntities.ChidoriCurrentEntity findActiveForOwner(LivingEntity owner) {
		if (!(owner.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		Entity[] candidates = ((ServerWorld) owner.field_70170_p).getEntities()
				.filter(candidateEntity -> candidateEntity instanceof LightningJutsuEntities.ChidoriCurrentEntity)
				.toArray(Entity[]::new);
		LightningJutsuEntities.ChidoriCurrentEntity closest = null;
		// Starting at MAX_VALUE makes the first eligible candidate the closest.
		double bestDistance = Double.MAX_VALUE;
		for (Entity entity : candidates) {
			LightningJutsuEntities.ChidoriCurrentEntity candidate =
					(LightningJutsuEntities.ChidoriCurrentEntity) entity;
			if (candidate.func_70089_S() && !candidate.isFinished()
					&& candidate.isOwnedBy(owner)) {
				double distance = candidate.func_70068_e(owner);
				if (distance < bestDistance) {
					closest = candidate;
					bestDistance = distance;
				}
			}
		}
		return closest;
	}

	/**
	 * Throws for an entity with no id yet, or when rebindActive refuses because another live
	 * controller is bound.
	 */
	private static void setActive(LivingEntity owner, LightningJutsuEntities.ChidoriCurrentEntity current) {
		if (current.func_145782_y() <= 0) {
			throw new IllegalStateException(
					"Chidori Current must be spawned before it becomes active.");
		}
		if (!rebindActive(owner, current)) {
			throw new IllegalStateException(
					"Chidori Current cannot replace another live Current controller for one owner.");
		}
	}

	private static boolean forceEndForDimensionChange(ServerPlayerEntity player,
			RegistryKey<World> fromWorld) {
		if (player == null) {
			return false;
		}
		CompoundNBT data = player.getPersistentData();
		int entityId = data.func_150297_b(ACTIVE_CURRENT_KEY, TAG_ANY_NUMERIC)
				? data.func_74762_e(ACTIVE_CURRENT_KEY) : 0;
		// With no server or no origin key, origin is null and the code falls through to finishing
		// the detached state.
		ServerWorld origin = player.func_184102_h() == null || fromWorld == null
				? null : player.func_184102_h().func_71218_a(fromWorld);
		Entity entity = origin == null || entityId <= 0 ? null : origin.func_73045_a(entityId);
		// The controller found in the old world must accept consumeAfterOwnerTransfer; if it does
		// not, the detached path runs.
		if (entity instanceof LightningJutsuEntities.ChidoriCurrentEntity
				&& ((LightningJutsuEntities.ChidoriCurrentEntity) entity).isOwnedBy(player)
				&& ((LightningJutsuEntities.ChidoriCurrentEntity) entity).consumeAfterOwnerTransfer(player)) {
			return true;
		}
		return finishDetachedPlayerState(player);
	}

	/**
	 * Returns true only when a slot tag existed and the full cooldown was applied.
	 */
	private static boolean finishDetachedPlayerState(ServerPlayerEntity player) {
		if (player == null) {
			return false;
		}
		CompoundNBT data = player.getPersistentData();
		if (!data.func_150297_b(ACTIVE_CURRENT_SLOT_KEY, TAG_ANY_NUMERIC)) {
			/* No slot tag: only the stale entity handle needs clearing. */
			data.func_82580_o(ACTIVE_CURRENT_KEY);
			return false;
		}
		int slot = data.func_74762_e(ACTIVE_CURRENT_SLOT_KEY);
		// Both tags are removed before the slot check, so an invalid slot throws with the data
		// already cleared.
		data.func_82580_o(ACTIVE_CURRENT_KEY);
		data.func_82580_o(ACTIVE_CURRENT_SLOT_KEY);
		if (!ShinobiBuildSystem.isNormalSlot(slot)) {
			throw new IllegalStateException(
					"Detached Chidori Current state has invalid combat slot " + slot + '.');
		}
		applyFullCooldown(player, slot);
		return true;
	}

	/**
	 * Hands the slot to finishModernChannel with the 640-tick cooldown under this requirement id.
	 */
	private static void applyFullCooldown(ServerPlayerEntity player, int slot) {
		JutsuCombatService.finishModernChannel(player, REQUIREMENT_ID, slot,
				FULL_COOLDOWN_TICKS);
	}
}
