/*
 * Starts, stops and cancels the Silver Wheel and Rebirth Barrage channels, for players through a
 * cast context and for NPCs directly. Each channel is a spawned controller entity that holds a
 * reservation of truth-seeking orbs: seven for the wheel, one for the barrage. Each launch
 * reserves the orbs first, then configures and spawns the controller, and cancels the reservation
 * if the spawn is refused or throws. For players, the controller's entity id is stored in
 * persistent data so that later casts, stops and status checks can find it, and stale ids are
 * pruned whenever they are read. The finish methods release the orbs and, for players, settle the
 * cooldown and clear the stored id. Reconciliation frees reservations that no live controller or
 * golden-wheel beam still holds.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Set;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.world.server.ServerWorld;

public final class TenseiganRebirthJutsuCastHelper {
	public static final String SILVER_WHEEL_REBIRTH_REQUIREMENT_ID = "tenseigan_silver_wheel_rebirth";
	public static final String REBIRTH_BARRAGE_REQUIREMENT_ID = "tenseigan_rebirth_barrage";

	/**
	 * Persistent-data keys holding the entity id of the player's current controller; each is
	 * written only after the controller has spawned and is read back through getActive.
	 */
	private static final String ACTIVE_SILVER_KEY = "iceeramen_active_tenseigan_silver_wheel";
	private static final String ACTIVE_BARRAGE_KEY = "iceeramen_active_" + REBIRTH_BARRAGE_REQUIREMENT_ID;
	/**
	 * Type argument for the typed NBT contains check, so that a key holding any numeric tag counts
	 * as a stored id.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	static final int ORPHAN_RECONCILE_INTERVAL_TICKS = 10;
	static final int ORPHAN_RESERVATION_GRACE_TICKS = 10;

	private TenseiganRebirthJutsuCastHelper() {
	}

	/**
	 * Rejects a second wheel while one is still active, then reserves seven orbs and passes them
	 * to the reserved overload, which checks everything again before spending or spawning.
	 */
	public static boolean startSilverWheelRebirth(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, "Silver Wheel Rebirth cast",
				SILVER_WHEEL_REBIRTH_REQUIREMENT_ID);
		if (!TenseiganChakraModeSystem.isActive(cast.getPlayer())
				|| getActiveSilver(cast.getPlayer()) != null) {
			return false;
		}
		TenseiganTruthSeekingOrbSystem.Reservation reservation =
				TenseiganTruthSeekingOrbSystem.reserve(cast.getPlayer(), 7);
		if (reservation == null) {
			return false;
		}
		return startSilverWheelRebirth(cast, reservation);
	}

	/**
	 * Launches the Silver Wheel using an already-made reservation of seven orbs.
	 * <p>
	 * The cast cost is settled only after every pre-launch validation succeeds; a failed spawn
	 * releases the reservation.
	 * </p>
	 */
	public static boolean startSilverWheelRebirth(JutsuCastContext context,
	                                              TenseiganTruthSeekingOrbSystem.Reservation reservation) {
		JutsuCastContext cast = JutsuCastContext.require(context, "Silver Wheel Rebirth reserved cast",
				SILVER_WHEEL_REBIRTH_REQUIREMENT_ID);
		ServerPlayerEntity player = cast.getPlayer();
		// On a failed check the reservation is cancelled only when this player owns it and it is
		// still active, so a reservation owned by someone else or already released is left alone.
		if (!TenseiganChakraModeSystem.isActive(player)
				|| getActiveSilver(player) != null
				|| reservation == null
				|| reservation.getOrbIndices().length != 7
				|| !TenseiganTruthSeekingOrbSystem.isReservationActive(player, reservation)) {
			cancelIfOwnedActiveReservation(player, reservation);
			return false;
		}
		// The cast charges zero chakra here; a refusal still releases the seven orbs so they are
		// not left reserved with no controller holding them.
		if (!cast.spendChakra(0.0D)) {
			TenseiganTruthSeekingOrbSystem.cancelReservation(player, reservation);
			return false;
		}

		TenseiganRebirthEntities.SilverWheelControllerEntity controller =
				new TenseiganRebirthEntities.SilverWheelControllerEntity(
						TenseiganRebirthEntities.SILVER_WHEEL, player.field_70170_p);
		// The refused-spawn path and the exception path both cancel the reservation; the exception
		// is rethrown so the caller still sees the failure.
		try {
			controller.configure(player, null, cast.getSlot(),
					cast.getRequirement().getId(), cast.getRequirement().getCooldownTicks(), 0,
					reservation);
			if (!player.field_70170_p.func_217376_c(controller)) {
				TenseiganTruthSeekingOrbSystem.cancelReservation(player, reservation);
				return false;
			}
		} catch (RuntimeException launchFailure) {
			TenseiganTruthSeekingOrbSystem.cancelReservation(player, reservation);
			throw launchFailure;
		}
		// The id is recorded only after a successful spawn, because setActive rejects a controller
		// whose entity id is not yet positive.
		setActive(player, ACTIVE_SILVER_KEY, controller);
		// Pitch is 1.18 plus up to 0.12 of random spread, so it falls between 1.18 and 1.30.
		player.field_70170_p.func_184148_a(null, player.func_226277_ct_(),
				player.func_226280_cw_(), player.func_226281_cx_(), SoundEvents.field_187524_aN,
				SoundCategory.PLAYERS, 0.92F, 1.18F + player.func_70681_au().nextFloat() * 0.12F);
		return true;
	}

	public static boolean stopSilverWheelRebirth(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, "Silver Wheel Rebirth release",
				SILVER_WHEEL_REBIRTH_REQUIREMENT_ID);
		TenseiganRebirthEntities.SilverWheelControllerEntity controller =
				getActiveSilver(cast.getPlayer());
		if (controller == null) {
			return false;
		}
		// Stopping only asks the controller to wind down; the orbs, the cooldown and the stored id
		// are settled later through finishSilverWheelChannel.
		controller.requestStop();
		return true;
	}

	/**
	 * NPC casts have no cast context, so no chakra is spent and nothing is written to persistent
	 * data; the controller gets slot 0, no cooldown and the given target.
	 */
	public static boolean castSilverWheelRebirthNpc(LivingEntity caster, LivingEntity target) {
		if (!isValidNpcCast(caster, target)) {
			return false;
		}
		TenseiganTruthSeekingOrbSystem.Reservation reservation =
				TenseiganTruthSeekingOrbSystem.reserve(caster, 7);
		if (reservation == null) {
			return false;
		}
		TenseiganRebirthEntities.SilverWheelControllerEntity controller =
				new TenseiganRebirthEntities.SilverWheelControllerEntity(
						TenseiganRebirthEntities.SILVER_WHEEL, caster.field_70170_p);
		try {
			controller.configure(caster, target, 0, SILVER_WHEEL_REBIRTH_REQUIREMENT_ID, 0,
					40, reservation);
			if (!caster.field_70170_p.func_217376_c(controller)) {
				TenseiganTruthSeekingOrbSystem.cancelReservation(caster, reservation);
				return false;
			}
		} catch (RuntimeException launchFailure) {
			TenseiganTruthSeekingOrbSystem.cancelReservation(caster, reservation);
			throw launchFailure;
		}
		caster.field_70170_p.func_184148_a(null, caster.func_226277_ct_(),
				caster.func_226280_cw_(), caster.func_226281_cx_(), SoundEvents.field_187524_aN,
				SoundCategory.HOSTILE, 0.9F, 1.12F + caster.func_70681_au().nextFloat() * 0.12F);
		return true;
	}

	public static boolean startRebirthBarrage(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, "Rebirth Barrage cast",
				REBIRTH_BARRAGE_REQUIREMENT_ID);
		ServerPlayerEntity player = cast.getPlayer();
		// Chakra mode, an existing barrage and the zero-cost spend are checked in that order, all
		// before the single orb is reserved.
		if (!TenseiganChakraModeSystem.isActive(player)
				|| getActiveBarrage(player) != null
				|| !cast.spendChakra(0.0D)) {
			return false;
		}
		TenseiganTruthSeekingOrbSystem.Reservation reservation =
				TenseiganTruthSeekingOrbSystem.reserve(player, 1);
		if (reservation == null) {
			return false;
		}
		TenseiganRebirthEntities.RebirthBarrageControllerEntity controller =
				new TenseiganRebirthEntities.RebirthBarrageControllerEntity(
						TenseiganRebirthEntities.REBIRTH_BARRAGE, player.field_70170_p);
		try {
			controller.configure(player, null, cast.getSlot(),
					cast.getRequirement().getId(), cast.getRequirement().getCooldownTicks(), 0,
					reservation);
			if (!player.field_70170_p.func_217376_c(controller)) {
				TenseiganTruthSeekingOrbSystem.cancelReservation(player, reservation);
				return false;
			}
		} catch (RuntimeException launchFailure) {
			TenseiganTruthSeekingOrbSystem.cancelReservation(player, reservation);
			throw launchFailure;
		}
		setActive(player, ACTIVE_BARRAGE_KEY, controller);
		return true;
	}

	public static boolean stopRebirthBarrage(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, "Rebirth Barrage release",
				REBIRTH_BARRAGE_REQUIREMENT_ID);
		TenseiganRebirthEntities.RebirthBarrageControllerEntity controller =
				getActiveBarrage(cast.getPlayer());
		if (controller == null) {
			return false;
		}
		controller.requestStop();
		return true;
	}

	/**
	 * Follows the same flow as the wheel's NPC cast but reserves one orb and plays no sound on a
	 * successful spawn.
	 */
	public static boolean castRebirthBarrageNpc(LivingEntity caster, LivingEntity target) {
		if (!isValidNpcCast(caster, target)) {
			return false;
		}
		TenseiganTruthSeekingOrbSystem.Reservation reservation =
				TenseiganTruthSeekingOrbSystem.reserve(caster, 1);
		if (reservation == null) {
			return false;
		}
		TenseiganRebirthEntities.RebirthBarrageControllerEntity controller =
				new TenseiganRebirthEntities.RebirthBarrageControllerEntity(
						TenseiganRebirthEntities.REBIRTH_BARRAGE, caster.field_70170_p);
		try {
			controller.configure(caster, target, 0, REBIRTH_BARRAGE_REQUIREMENT_ID, 0,
					40, reservation);
			if (caster.field_70170_p.func_217376_c(controller)) {
				return true;
			}
			TenseiganTruthSeekingOrbSystem.cancelReservation(caster, reservation);
			return false;
		} catch (RuntimeException launchFailure) {
			TenseiganTruthSeekingOrbSystem.cancelReservation(caster, reservation);
			throw launchFailure;
		}
	}

	/**
	 * The stored key is removed before cancelling. The scan of every loaded entity then cancels
	 * any other wheel controller this player owns, including ones the key no longer points to.
	 */
	public static void cancelSilverWheelImmediately(ServerPlayerEntity player) {
		requireServerPlayer(player, "Silver Wheel immediate cancel");
		TenseiganRebirthEntities.SilverWheelControllerEntity active = getActiveSilver(player);
		player.getPersistentData().func_82580_o(ACTIVE_SILVER_KEY);
		if (active != null) {
			active.cancelImmediately();
		}
		for (Entity entity : loadedEntities(player.func_71121_q())) {
			if (entity instanceof TenseiganRebirthEntities.SilverWheelControllerEntity
					&& ((TenseiganRebirthEntities.SilverWheelControllerEntity) entity)
							.isOwnedBy(player)) {
				((TenseiganRebirthEntities.SilverWheelControllerEntity) entity).cancelImmediately();
			}
		}
	}

	public static void cancelRebirthBarrageImmediately(ServerPlayerEntity player) {
		requireServerPlayer(player, "Rebirth Barrage immediate cancel");
		TenseiganRebirthEntities.RebirthBarrageControllerEntity active =
				getActiveBarrage(player);
		player.getPersistentData().func_82580_o(ACTIVE_BARRAGE_KEY);
		if (active != null) {
			active.cancelImmediately();
		}
		for (Entity entity : loadedEntities(player.func_71121_q())) {
			if (entity instanceof TenseiganRebirthEntities.RebirthBarrageControllerEntity
					&& ((TenseiganRebirthEntities.RebirthBarrageControllerEntity) entity)
							.isOwnedBy(player)) {
				((TenseiganRebirthEntities.RebirthBarrageControllerEntity) entity)
						.cancelImmediately();
			}
		}
	}

	/**
	 * Accepts only server-side owners. Players go through the per-channel cancel methods, which
	 * also clear their stored ids; other living owners are handled by one scan of the loaded
	 * entities. Both paths then remove the owner's barrage orb projectiles.
	 */
	public static void cancelAllImmediately(LivingEntity owner) {
		if (owner == null || !(owner.field_70170_p instanceof ServerWorld)
				|| owner.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(
					"Tenseigan Rebirth cancellation requires a server living owner.");
		}
		if (owner instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) owner;
			cancelSilverWheelImmediately(player);
			cancelRebirthBarrageImmediately(player);
			removeOwnedBarrageProjectiles(owner);
			return;
		}
		for (Entity entity : loadedEntities((ServerWorld) owner.field_70170_p)) {
			if (entity instanceof TenseiganRebirthEntities.SilverWheelControllerEntity
					&& ((TenseiganRebirthEntities.SilverWheelControllerEntity) entity)
							.isOwnedBy(owner)) {
				((TenseiganRebirthEntities.SilverWheelControllerEntity) entity)
						.cancelImmediately();
			} else if (entity instanceof TenseiganRebirthEntities.RebirthBarrageControllerEntity
					&& ((TenseiganRebirthEntities.RebirthBarrageControllerEntity) entity)
							.isOwnedBy(owner)) {
				((TenseiganRebirthEntities.RebirthBarrageControllerEntity) entity)
						.cancelImmediately();
			}
		}
		removeOwnedBarrageProjectiles(owner);
	}

	/**
	 * Returns the count of reservations the orb system reports as recovered. It returns 0 without
	 * scanning any entities when the owner has nothing reserved.
	 */
	static int reconcileOrphanedReservations(LivingEntity owner) {
		if (owner == null || !(owner.field_70170_p instanceof ServerWorld)
				|| owner.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(
					"Tenseigan Rebirth reconciliation requires a server living owner.");
		}
		if (TenseiganTruthSeekingOrbSystem.getReservedMask(owner) == 0) {
			return 0;
		}
		// Holds the ids of reservations still held by a live owned controller or by this owner's
		// golden-wheel dust beam; the orb system treats any other reservation as orphaned, subject
		// to the grace period.
		Set<Long> liveReservationIds = new HashSet<>();
		for (Entity entity : loadedEntities((ServerWorld) owner.field_70170_p)) {
			TenseiganTruthSeekingOrbSystem.Reservation reservation = null;
			if (entity instanceof TenseiganRebirthEntities.SilverWheelControllerEntity
					&& ((TenseiganRebirthEntities.SilverWheelControllerEntity) entity)
							.isOwnedBy(owner)) {
				reservation = ((TenseiganRebirthEntities.SilverWheelControllerEntity) entity)
						.getOrbReservation();
			} else if (entity instanceof TenseiganRebirthEntities.RebirthBarrageControllerEntity
					&& ((TenseiganRebirthEntities.RebirthBarrageControllerEntity) entity)
							.isOwnedBy(owner)) {
				reservation = ((TenseiganRebirthEntities.RebirthBarrageControllerEntity) entity)
						.getOrbReservation();
			} else if (entity instanceof KekkeiJutsuEntities.DustBeamEntity) {
				KekkeiJutsuEntities.DustBeamEntity beam =
						(KekkeiJutsuEntities.DustBeamEntity) entity;
				if (beam.isGoldenWheel() && owner.func_110124_au().equals(
						beam.getJutsuOwnerUuid())) {
					reservation = beam.getGoldenWheelOrbReservation();
				}
			}
			if (reservation != null
					&& TenseiganTruthSeekingOrbSystem.isReservationActive(owner, reservation)) {
				liveReservationIds.add(reservation.getReservationId());
			}
		}
		int recovered = TenseiganTruthSeekingOrbSystem.reconcileOrphanedReservations(owner,
				liveReservationIds, ORPHAN_RESERVATION_GRACE_TICKS);
		if (owner instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) owner;
			// These lookups run for their side effect: they remove a stored key whose controller
			// is gone, fading or not owned by the player.
			getActiveSilver(player);
			getActiveBarrage(player);
			KekkeiJutsuCastHelper.reconcileActiveBeamReference(player);
		}
		return recovered;
	}

	/**
	 * Barrage orbs are matched by owner UUID rather than through a controller, so orbs already
	 * fired are removed too.
	 */
	private static void removeOwnedBarrageProjectiles(LivingEntity owner) {
		for (Entity entity : loadedEntities((ServerWorld) owner.field_70170_p)) {
			if (entity instanceof TenseiganRebirthEntities.RebirthBarrageOrbEntity
					&& owner.func_110124_au().equals(
							((TenseiganRebirthEntities.RebirthBarrageOrbEntity) entity)
									.getJutsuOwnerUuid())) {
				entity.func_70106_y();
			}
		}
	}

	/**
	 * Returns at once for a null controller. The orb reservation is finished for any non-null
	 * owner; settling the cooldown and clearing the stored id happen only for players.
	 */
	static void finishSilverWheelChannel(LivingEntity owner,
			TenseiganRebirthEntities.SilverWheelControllerEntity controller) {
		if (controller == null) {
			return;
		}
		TenseiganTruthSeekingOrbSystem.Reservation reservation =
				controller.getOrbReservation();
		if (owner != null && reservation != null) {
			TenseiganTruthSeekingOrbSystem.finishReservation(owner, reservation);
		}
		if (!(owner instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		// The cooldown comes from the registry entry for the controller's requirement id, not from
		// the value the controller saved.
		JutsuCombatService.finishModernChannel(player, controller.getRequirementId(),
				controller.getSlot(),
				resolveNeutralControllerCooldownTicks(controller.getRequirementId(),
						controller.getCooldownTicks()));
		clearActive(player, ACTIVE_SILVER_KEY, controller);
	}

	static void finishRebirthBarrageChannel(LivingEntity owner,
			TenseiganRebirthEntities.RebirthBarrageControllerEntity controller) {
		if (controller == null) {
			return;
		}
		TenseiganTruthSeekingOrbSystem.Reservation reservation =
				controller.getOrbReservation();
		if (owner != null && reservation != null) {
			TenseiganTruthSeekingOrbSystem.finishReservation(owner, reservation);
		}
		if (!(owner instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		JutsuCombatService.finishModernChannel(player, controller.getRequirementId(),
				controller.getSlot(),
				resolveNeutralControllerCooldownTicks(controller.getRequirementId(),
						controller.getCooldownTicks()));
		clearActive(player, ACTIVE_BARRAGE_KEY, controller);
	}

	/**
	 * The saved value is only checked to be non-negative and otherwise ignored; the result is the
	 * registry's cooldown for the requirement. For example, an NPC controller saved with 0 still
	 * yields the registered cooldown. A missing registry entry throws instead of falling back to a
	 * default.
	 */
	static int resolveNeutralControllerCooldownTicks(String requirementId,
			int savedCooldownTicks) {
		if (savedCooldownTicks < 0) {
			throw new IllegalArgumentException(
					"Saved Tenseigan Rebirth cooldown must be non-negative.");
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalStateException(
					"Missing Tenseigan Rebirth requirement " + requirementId + ".");
		}
		return requirement.getCooldownTicks();
	}

	public static boolean isSilverWheelActive(ServerPlayerEntity player) {
		return getActiveSilver(player) != null;
	}

	public static boolean isRebirthBarrageActive(ServerPlayerEntity player) {
		return getActiveBarrage(player) != null;
	}

	/**
	 * Returns the stored wheel controller only while it is alive, not fading and owned by this
	 * player. In every other case the key is removed, so each call also prunes stale state.
	 */
	private static TenseiganRebirthEntities.SilverWheelControllerEntity getActiveSilver(
			ServerPlayerEntity player) {
		Entity entity = getActive(player, ACTIVE_SILVER_KEY);
		if (entity instanceof TenseiganRebirthEntities.SilverWheelControllerEntity
				&& !((TenseiganRebirthEntities.SilverWheelControllerEntity) entity).isFading()
				&& ((TenseiganRebirthEntities.SilverWheelControllerEntity) entity)
						.isOwnedBy(player)) {
			return (TenseiganRebirthEntities.SilverWheelControllerEntity) entity;
		}
		if (player != null) {
			player.getPersistentData().func_82580_o(ACTIVE_SILVER_KEY);
		}
		return null;
	}

	/**
	 * Works like getActiveSilver, except that barrage controllers get no fading check.
	 */
	private static TenseiganRebirthEntities.RebirthBarrageControllerEntity getActiveBarrage(
			ServerPlayerEntity player) {
		Entity entity = getActive(player, ACTIVE_BARRAGE_KEY);
		if (entity instanceof TenseiganRebirthEntities.RebirthBarrageControllerEntity
				&& ((TenseiganRebirthEntities.RebirthBarrageControllerEntity) entity)
						.isOwnedBy(player)) {
			return (TenseiganRebirthEntities.RebirthBarrageControllerEntity) entity;
		}
		if (player != null) {
			player.getPersistentData().func_82580_o(ACTIVE_BARRAGE_KEY);
		}
		return null;
	}

	/**
	 * Returns null on the client or when there is no world. A key holding a non-numeric tag is
	 * deleted here. An id of 0 or below, or an entity that is missing, dead or removed, yields
	 * null, and the key is left for the caller to remove.
	 */
	private static Entity getActive(ServerPlayerEntity player, String key) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			return null;
		}
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(key)) {
			return null;
		}
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			data.func_82580_o(key);
			return null;
		}
		int entityId = data.func_74762_e(key);
		Entity entity = entityId > 0 ? player.field_70170_p.func_73045_a(entityId) : null;
		return entity == null || !entity.func_70089_S() || entity.field_70128_L ? null : entity;
	}

	/**
	 * Throws unless the controller has a positive entity id and is in the player's world, so it
	 * must be called after the spawn succeeds.
	 */
	private static void setActive(ServerPlayerEntity player, String key, Entity controller) {
		requireServerPlayer(player, "Tenseigan Rebirth active-channel write");
		if (controller == null || controller.func_145782_y() <= 0
				|| controller.field_70170_p != player.field_70170_p) {
			throw new IllegalStateException(
					"Tenseigan Rebirth controller must be added before active state is recorded.");
		}
		player.getPersistentData().func_74768_a(key, controller.func_145782_y());
	}

	/**
	 * Removes the key only when it holds this controller's id, holds no numeric value, or no
	 * controller is given. For example, if the key holds 42 and the finishing controller has id
	 * 17, the key is kept, so an older channel ending does not erase a newer one's record.
	 */
	private static void clearActive(ServerPlayerEntity player, String key, Entity controller) {
		if (player == null) {
			return;
		}
		CompoundNBT data = player.getPersistentData();
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC) || controller == null
				|| data.func_74762_e(key) == controller.func_145782_y()) {
			data.func_82580_o(key);
		}
	}

	private static void cancelIfOwnedActiveReservation(LivingEntity owner,
			TenseiganTruthSeekingOrbSystem.Reservation reservation) {
		if (owner != null && reservation != null
				&& owner.func_110124_au().equals(reservation.getOwnerId())
				&& TenseiganTruthSeekingOrbSystem.isReservationActive(owner, reservation)) {
			TenseiganTruthSeekingOrbSystem.cancelReservation(owner, reservation);
		}
	}

	private static boolean isValidNpcCast(LivingEntity caster, LivingEntity target) {
		return caster != null && target != null && caster.field_70170_p != null
				&& !caster.field_70170_p.field_72995_K && caster.func_70089_S()
				&& !caster.field_70128_L && TenseiganChakraModeSystem.isActive(caster)
				&& ChidoriTechniqueSupport.isValidTarget(caster, target);
	}

	/**
	 * Copies the world's entities into an array, so entities removed or cancelled inside the
	 * callers' loops do not change the collection being walked.
	 */
	private static Entity[] loadedEntities(ServerWorld world) {
		return world.getEntities().toArray(Entity[]::new);
	}

	/**
	 * Throws for a null, worldless or client-side player; the public cancel methods and setActive
	 * rely on it.
	 */
	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		}
	}
}
