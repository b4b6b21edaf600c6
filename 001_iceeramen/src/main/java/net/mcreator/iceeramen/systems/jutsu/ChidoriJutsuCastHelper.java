/*
 * Runs the held Chidori on the server for players and NPCs. The start methods spawn a
 * ChidoriEntity and store its entity id in the owner's persistent NBT, plus the combat slot for
 * players. getActiveChidori resolves that id and repairs it when it is stale. Event handlers turn
 * attacks into a dash launch and end the technique on death, logout and dimension change. A
 * player's channel ends with FULL_COOLDOWN_TICKS on the stored slot, through finishPlayerChannel
 * or, when no entity can be found, through finishDetachedPlayerState.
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

/**
 * Server-authoritative lifecycle for the held Chidori. Cast start is
 * chakra-gated; attack input while it is held launches the active Chidori.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChidoriJutsuCastHelper {
	public static final String REQUIREMENT_ID = "sasuke_uchiha_chidori";
	public static final int PLAYER_DAMAGE = 36;
	public static final int FULL_COOLDOWN_TICKS = 400;
	/**
	 * Holds the spawned entity's id; setActive rejects ids of zero or below, and lookups treat
	 * them as missing.
	 */
	private static final String ACTIVE_CHIDORI_KEY = "iceeramen_active_chidori";
	/**
	 * Written only for players, and kept together with the id key so leftover channel state can
	 * still be found after the entity reference is lost.
	 */
	private static final String ACTIVE_CHIDORI_SLOT_KEY = "iceeramen_active_chidori_slot";
	private static final int TAG_ANY_NUMERIC = 99;

	private ChidoriJutsuCastHelper() {
	}

	public static boolean startChidori(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context,
				"Chidori cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// getActiveChidori may also repair or drop a stale id here.
		if (getActiveChidori(player) != null) {
			castContext.suppressFailureMessage();
			return false; // input while held is release, not a second cast
		}
		// A slot key with no resolvable entity is leftover state, so it is ended with a cooldown
		// rather than starting a new cast.
		if (player.getPersistentData().func_150297_b(ACTIVE_CHIDORI_SLOT_KEY,
				TAG_ANY_NUMERIC)) {
			finishDetachedPlayerState(player);
			castContext.suppressFailureMessage();
			return false;
		}
		// Affordability is checked before replaceFor, so failing it leaves any other hand
		// technique in place.
		if (!JutsuCombatService.hasMoveChakra(player,
				castContext.getRequirement().getChakraCost(),
				"Chidori chakra affordability")) {
			return false;
		}
		ExclusiveHandTechniqueCoordinator.replaceFor(player, REQUIREMENT_ID);
		// Because affordability was checked just before on the same thread, a failed spend throws
		// rather than spawning an unpaid Chidori.
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			throw new IllegalStateException(
					"Chidori chakra changed after a same-thread affordability check.");
		}
		LightningJutsuEntities.ChidoriEntity chidori = new LightningJutsuEntities.ChidoriEntity(
				LightningJutsuEntities.CHIDORI, player.field_70170_p);
		chidori.configurePlayer(player, castContext.getSlot(),
				castContext.getRequirement().getId(), PLAYER_DAMAGE);
		// On a failed spawn the chakra stays spent, and the slot still gets the full cooldown.
		if (!player.field_70170_p.func_217376_c(chidori)) {
			applyFullCooldown(player, castContext.getSlot());
			castContext.suppressFailureMessage();
			return false;
		}
		// Must follow the spawn attempt because setActive requires a positive entity id.
		setActive(player, chidori);
		return true;
	}

	public static boolean startNpcChidori(LivingEntity caster, LivingEntity target,
			float damage, int cooldownTicks, int recoveryTicks) {
		if (caster == null || target == null || caster.field_70170_p == null
				|| caster.field_70170_p.field_72995_K || !caster.func_70089_S()
				|| !target.func_70089_S()) {
			return false;
		}
		// Bad numbers throw, while missing or dead participants only return false.
		if (!Float.isFinite(damage) || damage <= 0F || cooldownTicks <= 0 || recoveryTicks < 0) {
			throw new IllegalArgumentException(
					"NPC Chidori requires positive damage/cooldown and non-negative recovery.");
		}
		if (getActiveChidori(caster) != null)
			return false;
		LightningJutsuEntities.ChidoriEntity chidori = new LightningJutsuEntities.ChidoriEntity(
				LightningJutsuEntities.CHIDORI, caster.field_70170_p);
		// The NPC path spends no chakra and stores no slot.
		chidori.configureNpc(caster, target, REQUIREMENT_ID, damage, cooldownTicks, recoveryTicks);
		if (!caster.field_70170_p.func_217376_c(chidori))
			return false;
		setActive(caster, chidori);
		return true;
	}

	public static boolean hasActiveChidori(LivingEntity owner) {
		return getActiveChidori(owner) != null;
	}

	/** Clears NPC active state without touching player state. */
	public static void clearNpcActiveState(LivingEntity owner) {
		// Players are excluded so their id and slot keys are only cleared together through the
		// player paths.
		if (owner != null && !(owner instanceof ServerPlayerEntity))
			owner.getPersistentData().func_82580_o(ACTIVE_CHIDORI_KEY);
	}

	/**
	 * Resolves the persisted entity id; if it is stale, falls back to the
	 * closest live Chidori owned by this entity.
	 */
	public static LightningJutsuEntities.ChidoriEntity getActiveChidori(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null)
			return null;
		CompoundNBT data = owner.getPersistentData();
		boolean shouldRecover = false;
		if (data.func_150297_b(ACTIVE_CHIDORI_KEY, TAG_ANY_NUMERIC)) {
			shouldRecover = true;
			int entityId = data.func_74762_e(ACTIVE_CHIDORI_KEY);
			// An id of zero or below is treated as no entity.
			Entity entity = entityId > 0 ? owner.field_70170_p.func_73045_a(entityId) : null;
			if (entity instanceof LightningJutsuEntities.ChidoriEntity && entity.func_70089_S()) {
				LightningJutsuEntities.ChidoriEntity chidori = (LightningJutsuEntities.ChidoriEntity) entity;
				if (chidori.isOwnedBy(owner) && !chidori.isFinished())
					return chidori;
			}
			// Reached only when the id does not resolve to a live, owned, unfinished Chidori, so
			// the key is dropped before the search.
			data.func_82580_o(ACTIVE_CHIDORI_KEY);
		}
		// A scan runs when a stale id was just dropped, or when a player still has a slot key; an
		// NPC with no key returns null without scanning.
		shouldRecover = shouldRecover || owner instanceof ServerPlayerEntity
				&& data.func_150297_b(ACTIVE_CHIDORI_SLOT_KEY, TAG_ANY_NUMERIC);
		if (!shouldRecover)
			return null;
		// Searches the whole server world and, on a hit, rewrites the keys so later lookups take
		// the fast path.
		LightningJutsuEntities.ChidoriEntity recovered = findActiveForOwner(owner);
		if (recovered != null)
			setActive(owner, recovered);
		return recovered;
	}

	/** Starts the dash of this player's active Chidori on the server. */
	public static boolean tryLaunch(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null
				|| player.field_70170_p.field_72995_K || player.field_70128_L
				|| !player.func_70089_S()) {
			return false;
		}
		LightningJutsuEntities.ChidoriEntity chidori = getActiveChidori(player);
		// Whether the dash actually starts is left to beginPlayerDash.
		return chidori != null && chidori.beginPlayerDash(player);
	}

	/** Removes one authoritative Chidori without generating a second final impact. */
	public static boolean consumeForReplacement(ServerPlayerEntity player) {
		LightningJutsuEntities.ChidoriEntity active = getActiveChidori(player);
		return active != null && active.consumeWithoutImpact(player);
	}

	/**
	 * If no entity reference survived, the stored slot still receives the
	 * full cooldown.
	 */
	public static boolean forceEndChidori(ServerPlayerEntity player) {
		LightningJutsuEntities.ChidoriEntity active = getActiveChidori(player);
		if (active != null && active.consumeWithoutImpact(player))
			return true;
		// Reached when nothing is held or consumption fails; it applies the cooldown only if a
		// slot key exists.
		return finishDetachedPlayerState(player);
	}

	static void finishPlayerChannel(ServerPlayerEntity player,
			LightningJutsuEntities.ChidoriEntity chidori) {
		if (player == null || chidori == null) {
			throw new IllegalArgumentException("Chidori finish requires a player and active entity.");
		}
		// Keys are cleared only when the stored id matches this entity, so an older Chidori
		// finishing cannot erase a newer one's state; the cooldown is applied either way.
		clearActive(player, chidori);
		applyFullCooldown(player, chidori.getSlot());
	}

	static void clearActive(LivingEntity owner,
			LightningJutsuEntities.ChidoriEntity chidori) {
		if (owner == null || chidori == null) {
			return;
		}
		CompoundNBT data = owner.getPersistentData();
		if (data.func_150297_b(ACTIVE_CHIDORI_KEY, TAG_ANY_NUMERIC)
				&& data.func_74762_e(ACTIVE_CHIDORI_KEY) == chidori.func_145782_y()) {
			data.func_82580_o(ACTIVE_CHIDORI_KEY);
			if (owner instanceof ServerPlayerEntity)
				data.func_82580_o(ACTIVE_CHIDORI_SLOT_KEY);
		}
	}

	/**
	 * HIGHEST priority with receiveCanceled makes this run even when another handler has already
	 * cancelled the attack.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onAttackEntity(AttackEntityEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		if (hasActiveChidori(player)) {
			// Cancelling stops the normal melee hit, so the attack input becomes a launch.
			event.setCanceled(true);
			tryLaunch(player);
		}
	}

	/**
	 * Melee damage from a player holding Chidori is cancelled and turned into
	 * the dash; Chidori's own damage passes through.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingHurt(LivingHurtEvent event) {
		// Hurt events from the iceeramen_chidori source are skipped so Chidori's own hits are not
		// turned into another launch.
		if (event == null || event.getSource() == null
				|| "iceeramen_chidori".equals(event.getSource().func_76355_l())) {
			return;
		}
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
		ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
		if (attacker != null && hasActiveChidori(attacker)) {
			event.setCanceled(true);
			tryLaunch(attacker);
		}
	}

	/** Death, logout and dimension change end any held Chidori. */
	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity)
			forceEndChidori((ServerPlayerEntity) event.getEntityLiving());
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			forceEndChidori((ServerPlayerEntity) event.getPlayer());
			// Clearing the sequence lets the player's first packet after logging back in be
			// accepted at any value.
			ChidoriInputNetwork.clearInputSequence(
					(ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(
			PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			forceEndForDimensionChange((ServerPlayerEntity) event.getPlayer(), event.getFrom());
		}
	}

	private static LightningJutsuEntities.ChidoriEntity findActiveForOwner(LivingEntity owner) {
		// For a world that is not a ServerWorld no scan is possible, so recovery finds nothing.
		if (!(owner.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		Entity[] candidates = ((ServerWorld) owner.field_70170_p).getEntities()
				.filter(found -> found instanceof LightningJutsuEntities.ChidoriEntity)
				.toArray(Entity[]::new);
		LightningJutsuEntities.ChidoriEntity closest = null;
		double bestDistance = Double.MAX_VALUE;
		for (Entity entity : candidates) {
			LightningJutsuEntities.ChidoriEntity candidate = (LightningJutsuEntities.ChidoriEntity) entity;
			if (!candidate.func_70089_S() || candidate.isFinished()
					|| !candidate.isOwnedBy(owner)) {
				continue;
			}
			double distance = candidate.func_70068_e(owner);
			// The smallest func_70068_e value wins, and on a tie the earlier candidate is kept.
			if (distance < bestDistance) {
				closest = candidate;
				bestDistance = distance;
			}
		}
		return closest;
	}

	private static void setActive(LivingEntity owner,
			LightningJutsuEntities.ChidoriEntity chidori) {
		// An id of zero or below would be treated as missing by getActiveChidori, so it is refused
		// here.
		if (chidori.func_145782_y() <= 0) {
			throw new IllegalStateException("Chidori must be spawned before it becomes active.");
		}
		owner.getPersistentData().func_74768_a(ACTIVE_CHIDORI_KEY, chidori.func_145782_y());
		if (owner instanceof ServerPlayerEntity) {
			owner.getPersistentData().func_74768_a(
					ACTIVE_CHIDORI_SLOT_KEY, chidori.getSlot());
		}
	}

	private static boolean forceEndForDimensionChange(ServerPlayerEntity player,
			RegistryKey<World> fromWorld) {
		if (player == null) {
			return false;
		}
		CompoundNBT data = player.getPersistentData();
		int entityId = data.func_150297_b(ACTIVE_CHIDORI_KEY, TAG_ANY_NUMERIC)
				? data.func_74762_e(ACTIVE_CHIDORI_KEY)
				: 0;
		// The lookup uses the world the player left, where the Chidori entity was stored under its
		// id.
		ServerWorld origin = player.func_184102_h() != null && fromWorld != null
				? player.func_184102_h().func_71218_a(fromWorld)
				: null;
		Entity entity = origin != null && entityId > 0 ? origin.func_73045_a(entityId) : null;
		if (entity instanceof LightningJutsuEntities.ChidoriEntity
				&& ((LightningJutsuEntities.ChidoriEntity) entity).isOwnedBy(player)
				&& ((LightningJutsuEntities.ChidoriEntity) entity)
						.consumeAfterOwnerTransfer(player)) {
			return true;
		}
		return finishDetachedPlayerState(player);
	}

	private static boolean finishDetachedPlayerState(ServerPlayerEntity player) {
		if (player == null) {
			return false;
		}
		CompoundNBT data = player.getPersistentData();
		// With no slot key there is no player channel to finish, so only a stale id is dropped and
		// false means no cooldown was applied.
		if (!data.func_150297_b(ACTIVE_CHIDORI_SLOT_KEY, TAG_ANY_NUMERIC)) {
			data.func_82580_o(ACTIVE_CHIDORI_KEY);
			return false;
		}
		int slot = data.func_74762_e(ACTIVE_CHIDORI_SLOT_KEY);
		data.func_82580_o(ACTIVE_CHIDORI_KEY);
		// Both keys are removed before the slot check, so an invalid slot throws without leaving
		// state that would fail again on every later lookup.
		data.func_82580_o(ACTIVE_CHIDORI_SLOT_KEY);
		if (!ShinobiBuildSystem.isNormalSlot(slot)) {
			throw new IllegalStateException("Detached Chidori state has invalid combat slot " + slot + ".");
		}
		applyFullCooldown(player, slot);
		return true;
	}

	private static void applyFullCooldown(ServerPlayerEntity player, int slot) {
		// Every player ending in this class goes through here, with the fixed FULL_COOLDOWN_TICKS
		// of 400.
		JutsuCombatService.finishModernChannel(player, REQUIREMENT_ID, slot,
				FULL_COOLDOWN_TICKS);
	}
}
