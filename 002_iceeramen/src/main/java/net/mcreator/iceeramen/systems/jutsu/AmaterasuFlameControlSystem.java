/*
 * Runs a player-owned, steerable fire vortex that lasts a fixed number of ticks. startPlayer
 * checks the caster, spawns the nested entity at the look target, spends chakra and commits the
 * cast, which writes a receipt of keys into the player's persistent NBT. The entity and the
 * receipt check each other by UUID, cast id and expiry, and either side stops acting when they
 * disagree. On the server the entity steers toward the owner's look point and pulls and damages
 * living targets inside a growing cylinder; on the client it emits layered particles and a ground
 * trail. Expiry, lifecycle events, chunk unloads and cancellation all end in settlePendingReceipt,
 * which removes the receipt and applies the cooldown only when the receipt still marks it as owed.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.particle.AmaterasuParticleEmitter;
import net.mcreator.iceeramen.particle.ParticleTranslationAnchor;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityDamageReceiverEntity;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.UchihaEmsProgression;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.ClassInheritanceMultiMap;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3i;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Every handler below is static and registered on the Forge event bus, and the class only holds
 * static state, so it is never instantiated.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class AmaterasuFlameControlSystem {
	public static final String REQUIREMENT_ID = "sasuke_uchiha_amaterasu_flame_control";
	public static final String UNLOCK_ID = "iceeramen:sasuke_uchiha_amaterasu_flame_control_unlock";
	public static final String SELECTED_MOVE = "Flame Control: Blazing Vortex";
	public static final double CHAKRA_COST = 160.0;
	/**
	 * At 20 ticks per second, 600 ticks is a 30 second cooldown, and it is applied only when a
	 * committed cast is settled.
	 */
	public static final int COOLDOWN_TICKS = 600;
	/**
	 * The vortex acts for 200 ticks (10 seconds) after creation. A committed vortex then spends
	 * VISUAL_FADE_TICKS fading on clients before the server removes it.
	 */
	public static final int DURATION_TICKS = 200, VISUAL_FADE_TICKS = 32;
	/**
	 * RADIUS comes to 7.5 blocks. MAX_RANGE limits both the look ray and the final clamp of the
	 * placement target.
	 */
	public static final double MAX_RANGE = 30.0, DIAMETER = 15.0, RADIUS = DIAMETER * 0.5, HEIGHT = 15.0;
	public static final float DAMAGE_PER_HIT = 15.0F;
	/**
	 * Pulse timing is decided by AmaterasuFlameControlMath.isDamagePulse from this interval and
	 * DURATION_TICKS. Between pulses targets are only pulled.
	 */
	public static final int DAMAGE_INTERVAL_TICKS = 20;
	/**
	 * STEERING_SPEED is the same value as the hard cap that capSteeringVelocity enforces on every
	 * stored velocity.
	 */
	public static final double STEERING_MAX_SPEED = 0.65, STEERING_SPEED = STEERING_MAX_SPEED;
	public static final double STEERING_ACCELERATION = 0.085, STEERING_BRAKING = 0.140;
	public static final double STEERING_ARRIVAL_RADIUS = 2.5, STEERING_STOP_EPSILON = 0.012;
	/**
	 * Each tick's planned move is cut into pieces no longer than this, and each piece is
	 * collision-checked on its own.
	 */
	public static final double STEERING_COLLISION_SUBSTEP = 0.2;
	public static final int FORMATION_TICKS = 30;
	public static final double MIN_PULL_IMPULSE = 0.11, MAX_PULL_IMPULSE = 0.19;
	public static final double MAX_INWARD_PULL_SPEED = 0.15;
	public static final double AIRBORNE_PULL_MULTIPLIER = 0.11;
	public static final double PULL_RESISTANCE_REDUCTION = 0.20;
	public static final double CENTER_DEAD_ZONE = 0.45;
	/**
	 * These keys in the owner's persistent data make up the receipt of a committed cast.
	 * storeCommittedReceipt writes six of them and settlePendingReceipt removes the same six.
	 * DEATH_COOLDOWN_SLOT_KEY is written only for a death and later consumed by
	 * settleDeathCooldownAfterClone.
	 */
	private static final String ACTIVE_CONTROLLER_KEY = "iceeramen_amaterasu_flame_control_controller";
	private static final String ACTIVE_CONTROL_SLOT_KEY = "iceeramen_amaterasu_flame_control_slot";
	private static final String ACTIVE_CAST_SLOT_KEY = "iceeramen_amaterasu_flame_control_cast_slot";
	private static final String ACTIVE_EXPIRES_AT_KEY = "iceeramen_amaterasu_flame_control_expires_at";
	private static final String ACTIVE_CAST_ID_KEY = "iceeramen_amaterasu_flame_control_cast_id";
	private static final String ACTIVE_COOLDOWN_PENDING_KEY = "iceeramen_amaterasu_flame_control_cooldown_pending";
	private static final String DEATH_COOLDOWN_SLOT_KEY = "iceeramen_amaterasu_flame_control_death_cooldown_slot";
	/**
	 * Saved entity data whose version differs from this is rejected on load, which marks the
	 * entity invalid so it expires on its first server tick.
	 */
	private static final int SAVED_DATA_SCHEMA_VERSION = 2;
	/**
	 * These are NBT tag type ids for the typed contains checks. 99 matches any numeric tag type,
	 * so int, long and double values all pass.
	 */
	private static final int TAG_BYTE = 1, TAG_ANY_NUMERIC = 99;
	/**
	 * A hit on a side or ceiling face pushes the target 0.68 blocks out of the face, more than the
	 * 0.52 core half-width, so the core box clears that face. Upward faces use only 0.04 so the
	 * vortex sits on the floor.
	 */
	private static final double PLACEMENT_FACE_OFFSET = 0.68;
	private static final double PLACEMENT_CORE_RADIUS = 0.52;
	private static final int TARGET_QUERY_INTERVAL_TICKS = 2;
	private static final double CLIENT_MOTION_SMOOTH_TICKS = 2.5;
	private static final double CLIENT_CONTROLLED_MOTION_SMOOTH_TICKS = 1.25;
	public static final double CLIENT_DISPLAY_MAX_SPEED = 0.9;
	public static final double CLIENT_CONTROLLED_DISPLAY_MAX_SPEED = 1.6;
	/**
	 * If the smoothed client center falls more than 3.25 blocks behind the synced position, it
	 * snaps instead of chasing. The distance is compared squared (10.5625).
	 */
	private static final double CLIENT_CENTER_SNAP_DISTANCE = 3.25;
	private static final double CLIENT_BEND_SMOOTH_TICKS = 3.25, CLIENT_MAX_BEND_CHANGE = 0.16;
	private static final double TRAIL_SURFACE_OFFSET = 0.025;
	private static final double TRAIL_GROUND_PROBE_ABOVE = 1.25;
	/**
	 * Trail floor probes reach 1.5 blocks below the path point.
	 */
	private static final double TRAIL_PROBE_BELOW = HEIGHT / 10.0;
	/**
	 * Process-wide counter behind allocateCastId. It is not saved, so ids repeat after a restart;
	 * each loaded entity keeps the id it saved.
	 */
	private static int nextCastId = 1;

	/**
	 * Clients get no velocity updates for this type. Motion is carried only by position changes,
	 * and the client smooths them itself. The custom client factory builds the entity through the
	 * spawn-packet constructor.
	 */
	public static final EntityType<AmaterasuFlameControlEntity> ENTITY_TYPE = (EntityType<AmaterasuFlameControlEntity>)EntityType.Builder
			.<AmaterasuFlameControlEntity>func_220322_a(AmaterasuFlameControlEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(AmaterasuFlameControlEntity::new).func_220321_a(0.20F, 0.20F)
			.func_206830_a("sasuke_amaterasu_flame_control").setRegistryName("sasuke_amaterasu_flame_control");

	private AmaterasuFlameControlSystem() {
	}

	/**
	 * Returns true when a new cast is committed or when an existing vortex resumes steering from
	 * the pressed slot. A press that finds leftover receipt state or orphaned vortices only cleans
	 * them up and returns false, so that press never starts a new cast.
	 */
	public static boolean startPlayer(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Amaterasu Flame Control start", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// These checks run before any lookup, so a player who is silenced or lacks the unlocks
		// never reaches the cleanup paths below.
		if (!player.func_70089_S() || player.func_175149_v() || CombatControlStatusSystem.isJutsuSilenced(player) || !ownsRequiredUnlocks(player))
			return false;
		// Uses its own action-bar message and suppresses the context's generic failure text, so
		// the player sees one message.
		if (!hasEmsEquippedAndActive(player)) {
			castContext.suppressFailureMessage();
			player.func_146105_b(new StringTextComponent("Activate Eternal Mangekyo Sharingan first."), true);
			return false;
		}
		// Read before findActiveController, because that call may settle and erase a receipt that
		// no longer matches a live vortex. The saved flag still blocks a new cast on this press.
		boolean hadPendingCast = hasPendingActiveCast(player);
		AmaterasuFlameControlEntity active = findActiveController(player, castContext.getSlot());
		if (active != null)
			return active.resumeSteering(player, castContext.getSlot());
		if (hadPendingCast) {
			castContext.suppressFailureMessage();
			return false;
		}
		// Orphans are committed, unfaded vortices owned by this player that the receipt does not
		// reference. One orphan in the player's world that has not expired is adopted and resumes
		// steering. Otherwise every orphan is ended.
		List<AmaterasuFlameControlEntity> orphans = findLoadedOwnedControllers(player);
		if (!orphans.isEmpty()) {
			if (orphans.size() == 1) {
				AmaterasuFlameControlEntity orphan = orphans.get(0);
				// The receipt is rewritten from the orphan's own cast id and expiry first, because
				// resumeSteering requires ownerPointsToThisController to pass.
				storeCommittedReceipt(player, orphan, orphan.getControlSlot());
				if (orphan.field_70170_p == player.field_70170_p && orphan.getExpiresAt() > player.field_70170_p.func_82737_E())
					return orphan.resumeSteering(player, castContext.getSlot());
				orphan.expireAndRemove(player);
			} else {
				// With several orphans the receipt points at the canonical one. The others are
				// expired first, and their settlement returns early because the expected UUID
				// differs from the receipt. Only the canonical vortex settles, so the cooldown is
				// applied once.
				AmaterasuFlameControlEntity canonical = selectCanonicalOrphan(orphans);
				storeCommittedReceipt(player, canonical, canonical.getControlSlot());
				for (AmaterasuFlameControlEntity orphan : orphans)
					if (orphan != canonical)
						orphan.expireAndRemove(player);
				canonical.expireAndRemove(player);
			}
			castContext.suppressFailureMessage();
			return false;
		}

		Vector3d target = resolveLookTarget(player);
		// A null or invalid target ends the attempt before anything is spawned or paid.
		if (target == null || !isPlacementValid(player.field_70170_p, player, target)) {
			player.func_146105_b(
					new StringTextComponent("Flame Control: Blazing Vortex needs a clear, loaded location within " + (int) MAX_RANGE + " blocks."),
					true);
			castContext.suppressFailureMessage();
			return false;
		}
		ServerWorld world = (ServerWorld)player.field_70170_p;
		long now = world.func_82737_E();
		AmaterasuFlameControlEntity controller = new AmaterasuFlameControlEntity(ENTITY_TYPE, world);
		controller.func_70107_b(target.field_72450_a, target.field_72448_b, target.field_72449_c);
		// configure throws unless expiry is exactly DURATION_TICKS after creation and the cast id
		// is positive. allocateCastId guarantees the id.
		controller.configure(player, castContext.getSlot(), now, now + DURATION_TICKS, allocateCastId(), world.field_73012_v.nextInt());
		if (!world.func_217376_c(controller))
			return false;
		// After spawning, the entity must be findable by its UUID and still uncommitted. Otherwise
		// it is discarded before any chakra is spent.
		if (!controller.func_70089_S() || controller.field_70128_L || world.func_217461_a(controller.func_110124_au()) != controller
				|| controller.isCastCommitted()) {
			controller.discardUncommitted();
			castContext.suppressFailureMessage();
			return false;
		}
		// Chakra is taken only after a successful spawn, so a refused spawn costs nothing. A
		// failed payment removes the provisional entity without a cooldown.
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			controller.discardUncommitted();
			return false;
		}
		// commitCast writes the receipt. Only after that do the lockout, the slot animation in
		// state 1 and the sound follow.
		controller.commitCast(player, castContext.getSlot());
		JutsuLockoutSystem.activateJutsuLockout(player, REQUIREMENT_ID, SELECTED_MOVE);
		IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 1);
		world.func_184148_a(null, target.field_72450_a, target.field_72448_b, target.field_72449_c, SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.85F,
				0.72F + world.field_73012_v.nextFloat() * 0.12F);
		return true;
	}

	/**
	 * Releases steering but not the vortex. It keeps coasting and applying damage until it
	 * expires. Returns false when no vortex for this player and slot is active.
	 */
	public static boolean stopPlayerControl(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Amaterasu Flame Control release", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		AmaterasuFlameControlEntity controller = findActiveController(player, castContext.getSlot());
		if (controller == null)
			return false;
		if (controller.getOwnerUuid() == null || !player.func_110124_au().equals(controller.getOwnerUuid())
				|| controller.getControlSlot() != castContext.getSlot())
			return false;
		controller.stopSteering(player);
		return true;
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		removeForLifecycle(event.getPlayer(), false);
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		removeForLifecycle(event.getPlayer(), false);
	}

	/**
	 * The original player of a clone passes deferForDeathClone, so a death settlement records the
	 * cast slot for settleDeathCooldownAfterClone. The replacement's own receipt is settled
	 * normally.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		removeForLifecycle(event.getOriginal(), true);
		removeForLifecycle(event.getPlayer(), false);
	}

	/**
	 * Runs last and skips cancelled events, so only deaths that go through end the cast.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.isCanceled())
			return;
		if (event.getEntityLiving() instanceof ServerPlayerEntity)
			removeForLifecycle(event.getEntityLiving(), true);
	}

	/**
	 * The return value is ignored. The lookup is called for its side effects: a receipt whose
	 * vortex is gone gets settled, and an expired vortex starts fading.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			findActiveController((ServerPlayerEntity)event.getPlayer());
	}

	/**
	 * Covers receipts whose vortex is not ticking, for example when its chunk is unloaded. Once
	 * the stored expiry has passed, or when the expiry key is missing, the vortex is faded if
	 * found, and the receipt is settled directly if not.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)
				|| event.player.field_70170_p == null || event.player.field_70170_p.field_72995_K)
			return;
		ServerPlayerEntity player = (ServerPlayerEntity)event.player;
		if (!hasPendingActiveCast(player))
			return;
		CompoundNBT data = player.getPersistentData();
		long now = player.field_70170_p.func_82737_E();
		if (data.func_150297_b(ACTIVE_EXPIRES_AT_KEY, TAG_ANY_NUMERIC) && data.func_74763_f(ACTIVE_EXPIRES_AT_KEY) > now)
			return;
		AmaterasuFlameControlEntity controller = findControllerFromReceipt(player);
		if (controller != null)
			controller.finishGameplayAndBeginVisualFade(player);
		else
			settlePendingReceipt(player, null, -1, false);
	}

	/**
	 * Runs first so vortices end, and their owners are settled, before the chunk goes away.
	 * Matches are gathered into a list first, so removal does not change the sections being
	 * iterated.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onChunkUnload(ChunkEvent.Unload event) {
		if (event == null || !(event.getWorld() instanceof ServerWorld)
				|| !(event.getChunk() instanceof Chunk))
			return;
		List<AmaterasuFlameControlEntity> controllers = new ArrayList<>();
		for (ClassInheritanceMultiMap<Entity> section : ((Chunk)event.getChunk()).func_177429_s())
			for (Entity entity : section)
				if (entity instanceof AmaterasuFlameControlEntity)
					controllers.add((AmaterasuFlameControlEntity)entity);
		for (AmaterasuFlameControlEntity controller : controllers)
			controller.expireAndRemove(controller.getServerOwner());
	}

	/**
	 * Ends the player's current cast by receipt. With no loaded vortex, the receipt alone is
	 * settled so the owed cooldown is still applied.
	 */
	private static void removeForLifecycle(Entity entity, boolean deferForDeathClone) {
		if (!(entity instanceof ServerPlayerEntity) || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			return;
		ServerPlayerEntity player = (ServerPlayerEntity)entity;
		AmaterasuFlameControlEntity controller = findControllerFromReceipt(player);
		if (controller != null)
			controller.expireAndRemove(player, deferForDeathClone);
		else
			settlePendingReceipt(player, null, -1, deferForDeathClone);
	}

	/**
	 * Consumes the death marker at most once: the key is removed before the cooldown is moved from
	 * the original player to the replacement and resynced.
	 */
	public static void settleDeathCooldownAfterClone(Entity original, ServerPlayerEntity replacement) {
		if (!(original instanceof ServerPlayerEntity) || replacement == null)
			return;
		CompoundNBT originalData = original.getPersistentData();
		if (!originalData.func_150297_b(DEATH_COOLDOWN_SLOT_KEY, TAG_ANY_NUMERIC))
			return;
		originalData.func_82580_o(DEATH_COOLDOWN_SLOT_KEY);
		JutsuCombatService.transferModernRequirementCooldownAfterClone((ServerPlayerEntity)original, replacement, REQUIREMENT_ID);
		JutsuCombatService.syncActiveCombatCooldowns(replacement);
	}

	/**
	 * Copy authority bypasses the normal chain. Otherwise all four unlock checks must pass.
	 */
	private static boolean ownsRequiredUnlocks(ServerPlayerEntity player) {
		if (player != null && JutsuCopyAuthority.grants(player, REQUIREMENT_ID))
			return true;
		return player != null && JutsuRequirementHelper.hasUnlock(player, "iceeramen:uchiha")
				&& JutsuRequirementHelper.hasUnlock(player, "iceeramen:sasuke_uchiha")
				&& UchihaEmsProgression.ownsEms(player)
				&& JutsuRequirementHelper.hasUnlock(player, UNLOCK_ID);
	}

	private static boolean hasEmsEquippedAndActive(ServerPlayerEntity player) {
		if (player != null && JutsuCopyAuthority.grants(player, REQUIREMENT_ID))
			return true;
		return player != null && UchihaJutsuCastHelper.isEternalMangekyoActive(player);
	}

	/**
	 * Rechecked every server tick and on each steering resume, so losing an unlock or the active
	 * eye ends or blocks control mid-cast.
	 */
	private static boolean meetsRuntimeRequirements(ServerPlayerEntity player) {
		return ownsRequiredUnlocks(player) && hasEmsEquippedAndActive(player);
	}

	@Nullable
	private static AmaterasuFlameControlEntity findActiveController(ServerPlayerEntity player) {
		return findActiveController(player, -1);
	}

	/**
	 * staleFallbackSlot becomes the cooldown slot when the receipt lacks a cast slot; -1 means
	 * none. Besides returning a live, steerable vortex, this settles receipts that match no valid
	 * vortex and starts the fade of expired ones.
	 */
	@Nullable
	private static AmaterasuFlameControlEntity findActiveController(ServerPlayerEntity player, int staleFallbackSlot) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
			return null;
		CompoundNBT data = player.getPersistentData();
		// With no controller UUID, any remaining receipt keys are still cleared. A null expected
		// id lets settlement proceed without a match.
		if (!data.func_186855_b(ACTIVE_CONTROLLER_KEY)) {
			settlePendingReceipt(player, null, staleFallbackSlot, false);
			return null;
		}
		UUID controllerId = data.func_186857_a(ACTIVE_CONTROLLER_KEY);
		AmaterasuFlameControlEntity controller = findControllerById(player, controllerId);
		// A vortex that is fading, uncommitted, owned by someone else or carrying a different cast
		// id or expiry counts as gone. The receipt is settled only if it still names this UUID.
		if (controller == null || !controller.func_70089_S() || !controller.isCastCommitted() || controller.isVisualFadeActive()
				|| !player.func_110124_au().equals(controller.getOwnerUuid()) || !controller.ownerPointsToThisController(player)) {
			settlePendingReceipt(player, controllerId, staleFallbackSlot, false);
			return null;
		}
		// Expiry passed but the vortex has not ticked there yet; fading it here also settles the
		// receipt.
		if (controller.getExpiresAt() <= player.field_70170_p.func_82737_E()) {
			controller.finishGameplayAndBeginVisualFade(player);
			return null;
		}
		return controller;
	}

	/**
	 * Any single receipt key counts, so partly written or partly cleared receipts still block a
	 * new cast until they are settled.
	 */
	public static boolean hasPendingActiveCast(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
			return false;
		CompoundNBT data = player.getPersistentData();
		return data.func_74767_n(ACTIVE_COOLDOWN_PENDING_KEY) || data.func_186855_b(ACTIVE_CONTROLLER_KEY)
				|| data.func_74764_b(ACTIVE_CAST_SLOT_KEY) || data.func_74764_b(ACTIVE_EXPIRES_AT_KEY);
	}

	public static boolean hasContinuationStateForInput(ServerPlayerEntity player) {
		return hasPendingActiveCast(player) || !findLoadedOwnedControllers(player).isEmpty();
	}

	@Nullable
	private static AmaterasuFlameControlEntity findControllerFromReceipt(ServerPlayerEntity player) {
		CompoundNBT data = player.getPersistentData();
		return data.func_186855_b(ACTIVE_CONTROLLER_KEY) ? findControllerById(player, data.func_186857_a(ACTIVE_CONTROLLER_KEY)) : null;
	}

	/**
	 * Searches every loaded server world by UUID, because the vortex may be in a different
	 * dimension from the player.
	 */
	@Nullable
	private static AmaterasuFlameControlEntity findControllerById(ServerPlayerEntity player, UUID controllerId) {
		if (player == null || controllerId == null || player.func_184102_h() == null)
			return null;
		for (ServerWorld world : player.func_184102_h().func_212370_w()) {
			Entity entity = world.func_217461_a(controllerId);
			if (entity instanceof AmaterasuFlameControlEntity)
				return (AmaterasuFlameControlEntity)entity;
		}
		return null;
	}

	/**
	 * Walks every entity in every server world. Only live, committed, unfaded vortices owned by
	 * this player are collected.
	 */
	private static List<AmaterasuFlameControlEntity> findLoadedOwnedControllers(ServerPlayerEntity player) {
		List<AmaterasuFlameControlEntity> found = new ArrayList<>();
		if (player == null || player.func_184102_h() == null)
			return found;
		UUID ownerId = player.func_110124_au();
		for (ServerWorld world : player.func_184102_h().func_212370_w()) {
			world.getEntities().forEach(entity -> {
				if (!(entity instanceof AmaterasuFlameControlEntity) || !entity.func_70089_S() || entity.field_70128_L)
					return;
				AmaterasuFlameControlEntity controller = (AmaterasuFlameControlEntity)entity;
				if (controller.isCastCommitted() && !controller.isVisualFadeActive() && ownerId.equals(controller.getOwnerUuid()))
					found.add(controller);
			});
		}
		return found;
	}

	/**
	 * Picks the newest createdAt and breaks ties with the larger UUID, so the choice does not
	 * depend on list order. Example: created at ticks 100, 140 and 140 selects whichever of the
	 * two 140s has the greater UUID.
	 */
	private static AmaterasuFlameControlEntity selectCanonicalOrphan(List<AmaterasuFlameControlEntity> controllers) {
		AmaterasuFlameControlEntity selected = controllers.get(0);
		for (int index = 1; index < controllers.size(); index++) {
			AmaterasuFlameControlEntity candidate = controllers.get(index);
			if (candidate.getCreatedAt() > selected.getCreatedAt()
					|| candidate.getCreatedAt() == selected.getCreatedAt() && candidate.func_110124_au().compareTo(selected.func_110124_au()) > 0)
				selected = candidate;
		}
		return selected;
	}

	/**
	 * The cast and control slots start equal. The pending flag is the marker settlePendingReceipt
	 * reads to decide whether a cooldown is owed.
	 */
	private static void storeCommittedReceipt(ServerPlayerEntity player, AmaterasuFlameControlEntity controller, int castSlot) {
		CompoundNBT data = player.getPersistentData();
		data.func_186854_a(ACTIVE_CONTROLLER_KEY, controller.func_110124_au());
		data.func_74768_a(ACTIVE_CAST_SLOT_KEY, castSlot);
		data.func_74768_a(ACTIVE_CONTROL_SLOT_KEY, castSlot);
		data.func_74772_a(ACTIVE_EXPIRES_AT_KEY, controller.getExpiresAt());
		data.func_74768_a(ACTIVE_CAST_ID_KEY, controller.getCastId());
		data.func_74757_a(ACTIVE_COOLDOWN_PENDING_KEY, true);
	}

	/**
	 * Returns true only when a cooldown was applied. A non-null expected id makes this a no-op
	 * unless the receipt names that controller, so an outdated or duplicate vortex cannot clear a
	 * newer cast's receipt.
	 */
	private static boolean settlePendingReceipt(ServerPlayerEntity player, @Nullable UUID expectedControllerId, int fallbackSlot,
			boolean deferForDeathClone) {
		if (player == null)
			return false;
		CompoundNBT data = player.getPersistentData();
		if (expectedControllerId != null
				&& (!data.func_186855_b(ACTIVE_CONTROLLER_KEY) || !expectedControllerId.equals(data.func_186857_a(ACTIVE_CONTROLLER_KEY))))
			return false;
		// Slots are read before the keys are removed. A missing held slot becomes -1, so no
		// release animation is sent.
		int heldSlot = data.func_150297_b(ACTIVE_CONTROL_SLOT_KEY, TAG_ANY_NUMERIC) ? data.func_74762_e(ACTIVE_CONTROL_SLOT_KEY) : -1;
		int castSlot = data.func_150297_b(ACTIVE_CAST_SLOT_KEY, TAG_ANY_NUMERIC) ? data.func_74762_e(ACTIVE_CAST_SLOT_KEY) : fallbackSlot;
		boolean cooldownOwed = data.func_74767_n(ACTIVE_COOLDOWN_PENDING_KEY);
		data.func_82580_o(ACTIVE_CONTROLLER_KEY);
		data.func_82580_o(ACTIVE_CONTROL_SLOT_KEY);
		data.func_82580_o(ACTIVE_CAST_SLOT_KEY);
		data.func_82580_o(ACTIVE_EXPIRES_AT_KEY);
		data.func_82580_o(ACTIVE_CAST_ID_KEY);
		data.func_82580_o(ACTIVE_COOLDOWN_PENDING_KEY);
		JutsuLockoutSystem.clearJutsuLockout(player, REQUIREMENT_ID);
		if (ShinobiBuildSystem.isValidSlot(heldSlot))
			IceeMenuNetwork.sendCombatSlotAnimation(player, heldSlot, 2);
		if (!cooldownOwed)
			return false;
		// The death marker is written before the cooldown is applied, so the clone handler can
		// transfer it to the respawned player.
		if (deferForDeathClone)
			data.func_74768_a(DEATH_COOLDOWN_SLOT_KEY, castSlot);
		applyFinalCooldown(player, castSlot);
		return true;
	}

	private static void applyFinalCooldown(ServerPlayerEntity player, int requestedSlot) {
		// An invalid slot is passed on as -1 rather than the raw value.
		int cooldownSlot = ShinobiBuildSystem.isValidSlot(requestedSlot) ? requestedSlot : -1;
		JutsuCombatService.finishModernChannel(player, REQUIREMENT_ID, cooldownSlot, COOLDOWN_TICKS);
		JutsuCombatService.syncActiveCombatCooldowns(player);
	}

	/**
	 * Same cleanup as startPlayer's orphan branch but without resuming. A pending receipt is
	 * settled through removeForLifecycle. Otherwise the receipt is pointed at the canonical orphan
	 * so only that one settles a cooldown.
	 */
	public static void cancelPlayerTornado(ServerPlayerEntity player) {
		if (hasPendingActiveCast(player)) {
			removeForLifecycle(player, false);
			return;
		}
		List<AmaterasuFlameControlEntity> orphans = findLoadedOwnedControllers(player);
		if (orphans.isEmpty())
			return;
		AmaterasuFlameControlEntity canonical = selectCanonicalOrphan(orphans);
		storeCommittedReceipt(player, canonical, canonical.getControlSlot());
		for (AmaterasuFlameControlEntity orphan : orphans)
			if (orphan != canonical)
				orphan.expireAndRemove(player);
		canonical.expireAndRemove(player);
	}

	@Nullable
	static Vector3d resolveLookTarget(LivingEntity caster) {
		if (caster == null || caster.field_70170_p == null)
			return null;
		Vector3d eye = caster.func_174824_e(1.0F);
		// Falls back to +Z when the look vector cannot be normalized, so the ray is never built
		// from a zero or non-finite direction.
		Vector3d look = ChidoriTechniqueSupport.safeNormalize(caster.func_70676_i(1.0F), new Vector3d(0.0, 0.0, 1.0));
		Vector3d maximumEnd = eye.func_178787_e(look.func_186678_a(MAX_RANGE));
		BlockRayTraceResult hit = caster.field_70170_p.func_217299_a(new RayTraceContext(eye, maximumEnd, RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, caster));
		Vector3d target = maximumEnd;
		if (hit.func_216346_c() == RayTraceResult.Type.BLOCK) {
			Vector3i normal = hit.func_216354_b().func_176730_m();
			double offset = normal.func_177956_o() > 0 ? 0.04 : PLACEMENT_FACE_OFFSET;
			target = hit.func_216347_e().func_72441_c(normal.func_177958_n() * offset, normal.func_177956_o() * offset, normal.func_177952_p() * offset);
		}
		return clampTargetToRange(eye, target, MAX_RANGE);
	}

	static Vector3d clampTargetToRange(Vector3d origin, Vector3d target, double maximumRange) {
		return AmaterasuFlameControlMath.clampTargetToRange(origin, target, maximumRange);
	}

	static Vector3d steeringStep(Vector3d current, Vector3d target, double maximumStep) {
		return AmaterasuFlameControlMath.steeringStep(current, target, maximumStep);
	}

	/**
	 * Used for both first placement and every movement substep. It requires a finite center at or
	 * above y 0 whose full 15-block top stays below the world's height limit, the whole effect box
	 * inside the world border, the surrounding area loaded, and a collision-free core column.
	 */
	static boolean isPlacementValid(World world, @Nullable Entity source, Vector3d center) {
		if (world == null || !ChidoriTechniqueSupport.isFinite(center) || center.field_72448_b < 0.0
				|| center.field_72448_b + HEIGHT >= world.func_217301_I())
			return false;
		AxisAlignedBB effectBounds = effectBounds(center, RADIUS, HEIGHT);
		if (!ChidoriTechniqueSupport.isFullyInsideWorldBorder(world, effectBounds))
			return false;
		BlockPos centerBlock = new BlockPos(center);
		// ceil(7.5) + 1 = 9 blocks around the center block must be loaded.
		int loadRadius = MathHelper.func_76143_f(RADIUS) + 1;
		if (!world.func_175667_e(centerBlock) || !world.isAreaLoaded(centerBlock, loadRadius))
			return false;
		// The column is 1.04 wide and inset 0.02 at top and bottom, so resting exactly on a floor
		// or touching a ceiling does not count as a collision.
		AxisAlignedBB core = new AxisAlignedBB(center.field_72450_a - PLACEMENT_CORE_RADIUS, center.field_72448_b + 0.02,
				center.field_72449_c - PLACEMENT_CORE_RADIUS, center.field_72450_a + PLACEMENT_CORE_RADIUS,
				center.field_72448_b + HEIGHT - 0.02, center.field_72449_c + PLACEMENT_CORE_RADIUS);
		return world.func_226665_a__(source, core);
	}

	private static AxisAlignedBB effectBounds(Vector3d center, double radius, double height) {
		return new AxisAlignedBB(center.field_72450_a - radius, center.field_72448_b, center.field_72449_c - radius,
				center.field_72450_a + radius, center.field_72448_b + height, center.field_72449_c + radius);
	}

	/**
	 * Synchronized so concurrent callers never share an id. When the counter passes
	 * Integer.MAX_VALUE it wraps to 1, so the returned id is always positive as configure
	 * requires.
	 */
	private static synchronized int allocateCastId() {
		int allocated = nextCastId++;
		if (nextCastId <= 0)
			nextCastId = 1;
		return allocated <= 0 ? allocateCastId() : allocated;
	}

	static double formationProgress(long createdAt, long now) {
		return AmaterasuFlameControlMath.formationProgress(createdAt, now, FORMATION_TICKS);
	}

	/**
	 * While steered, the client chases the server position faster (1.25 ticks) and may move faster
	 * (1.6 per tick) than while coasting (2.5 ticks, 0.9 per tick).
	 */
	static double clientMotionSmoothTicks(boolean manuallyControlled) {
		return manuallyControlled ? CLIENT_CONTROLLED_MOTION_SMOOTH_TICKS : CLIENT_MOTION_SMOOTH_TICKS;
	}

	static double clientDisplayMaximumSpeed(boolean manuallyControlled) {
		return manuallyControlled ? CLIENT_CONTROLLED_DISPLAY_MAX_SPEED : CLIENT_DISPLAY_MAX_SPEED;
	}

	static boolean isDamagePulse(long createdAt, long now) {
		return AmaterasuFlameControlMath.isDamagePulse(createdAt, now, DAMAGE_INTERVAL_TICKS, DURATION_TICKS);
	}

	static Vector3d uprightVortexPoint(Vector3d center, double height, double radius, double angle) {
		return AmaterasuFlameControlMath.uprightVortexPoint(center, height, radius, angle);
	}

	/**
	 * Server copies hold the authoritative cast state. Synced data parameters carry what clients
	 * need for visuals, while expiresAt and castId stay on the server and in saved data. The
	 * lifecycle gate separates provisional, committed and finalized states and so decides whether
	 * removal owes a cooldown.
	 */
	public static final class AmaterasuFlameControlEntity extends Entity implements ParticleTranslationAnchor {
		private static final DataParameter<Optional<UUID>> OWNER = EntityDataManager
				.func_187226_a(AmaterasuFlameControlEntity.class, DataSerializers.field_187203_m);
		private static final DataParameter<Integer> CONTROL_SLOT = EntityDataManager.func_187226_a(AmaterasuFlameControlEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> STEERING = EntityDataManager.func_187226_a(AmaterasuFlameControlEntity.class,
				DataSerializers.field_187198_h);
		/**
		 * Only the horizontal steering velocity is synced, quantized, to drive the client's bend
		 * of the vortex.
		 */
		private static final DataParameter<Float> STEERING_VELOCITY_X = EntityDataManager.func_187226_a(AmaterasuFlameControlEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> STEERING_VELOCITY_Z = EntityDataManager.func_187226_a(AmaterasuFlameControlEntity.class,
				DataSerializers.field_187193_c);
		/**
		 * The long creation tick is synced as two ints because only int parameters are registered
		 * for it; getCreatedAt and setCreatedAt split and join them.
		 */
		private static final DataParameter<Integer> CREATED_LOW = EntityDataManager.func_187226_a(AmaterasuFlameControlEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> CREATED_HIGH = EntityDataManager.func_187226_a(AmaterasuFlameControlEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(AmaterasuFlameControlEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> VISUAL_FADE = EntityDataManager.func_187226_a(AmaterasuFlameControlEntity.class,
				DataSerializers.field_187198_h);
		/**
		 * Stays at Long.MIN_VALUE on clients because it is never synced. Client code uses
		 * createdAt + DURATION_TICKS instead.
		 */
		private long expiresAt = Long.MIN_VALUE;
		private int castId;
		/**
		 * Set when saved data fails validation. The next server tick sees it and ends the vortex
		 * through expireAndRemove.
		 */
		private boolean invalidSavedData;
		private final AmaterasuFlameControlLifecycleGate lifecycle = new AmaterasuFlameControlLifecycleGate();
		private Vector3d steeringVelocity = Vector3d.field_186680_a;
		@Nullable
		private Vector3d clientDisplayCenter;
		private Vector3d clientDisplayVelocity = Vector3d.field_186680_a;
		private Vector3d clientBend = Vector3d.field_186680_a;
		private Vector3d clientBendVelocity = Vector3d.field_186680_a;
		private final AmaterasuFlameControlTrailPlan.History clientTrail = new AmaterasuFlameControlTrailPlan.History();
		/**
		 * Broad-phase target list, rebuilt at most every TARGET_QUERY_INTERVAL_TICKS or on damage
		 * pulses. Each entry is still tested exactly per tick.
		 */
		private List<LivingEntity> cachedCandidates = Collections.emptyList();
		private long nextCandidateRefreshAt = Long.MIN_VALUE;

		public AmaterasuFlameControlEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(ENTITY_TYPE, world);
		}

		public AmaterasuFlameControlEntity(EntityType<? extends AmaterasuFlameControlEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Defaults describe an unconfigured vortex: no owner, not steering, created at tick 0, not
		 * fading.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER, Optional.empty());
			this.field_70180_af.func_187214_a(CONTROL_SLOT, 0);
			this.field_70180_af.func_187214_a(STEERING, false);
			this.field_70180_af.func_187214_a(STEERING_VELOCITY_X, 0.0F);
			this.field_70180_af.func_187214_a(STEERING_VELOCITY_Z, 0.0F);
			this.field_70180_af.func_187214_a(CREATED_LOW, 0);
			this.field_70180_af.func_187214_a(CREATED_HIGH, 0);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(VISUAL_FADE, false);
		}

		/**
		 * Throws rather than returning false, because startPlayer builds these arguments itself.
		 * Steering starts on so the vortex follows the caster's look from its first tick.
		 */
		public void configure(ServerPlayerEntity owner, int slot, long createdAt, long expiresAt, int castId, int visualSeed) {
			if (owner == null || owner.field_70170_p != this.field_70170_p || this.field_70170_p.field_72995_K
					|| !ShinobiBuildSystem.isValidSlot(slot) || createdAt < 0L || expiresAt - createdAt != DURATION_TICKS || castId <= 0)
				throw new IllegalArgumentException("Amaterasu Flame Control requires a valid server cast snapshot.");
			this.field_70180_af.func_187227_b(OWNER, Optional.of(owner.func_110124_au()));
			this.field_70180_af.func_187227_b(CONTROL_SLOT, slot);
			this.field_70180_af.func_187227_b(STEERING, true);
			this.setCreatedAt(createdAt);
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.field_70180_af.func_187227_b(VISUAL_FADE, false);
			this.expiresAt = expiresAt;
			this.castId = castId;
			this.invalidSavedData = false;
			this.setSteeringVelocity(Vector3d.field_186680_a);
		}

		/**
		 * The gate is committed before the receipt is written, so a vortex pointed to by a receipt
		 * is always committed.
		 */
		public void commitCast(ServerPlayerEntity owner, int castSlot) {
			if (owner == null || owner.field_70170_p != this.field_70170_p || !owner.func_110124_au().equals(this.getOwnerUuid())
					|| !ShinobiBuildSystem.isValidSlot(castSlot) || this.castId <= 0 || this.expiresAt <= this.getCreatedAt())
				throw new IllegalStateException("Amaterasu Flame Control cannot commit an invalid cast.");
			this.lifecycle.commit();
			AmaterasuFlameControlSystem.storeCommittedReceipt(owner, this, castSlot);
		}

		/**
		 * Only provisional vortices can be dropped this way. It calls the base removal directly
		 * and skips the override that would settle a receipt.
		 */
		public void discardUncommitted() {
			if (this.lifecycle.claimCommittedFinalization())
				throw new IllegalStateException("A committed Amaterasu Flame Control cast cannot be discarded provisionally.");
			this.cachedCandidates = Collections.emptyList();
			this.steeringVelocity = Vector3d.field_186680_a;
			super.func_70106_y();
		}

		/**
		 * Each tick re-asserts the entity flags and zero motion after the base tick, so any
		 * movement comes only from applyValidatedMovement's position sets.
		 */
		@Override
		public void func_70071_h_() {
			// The whole tick runs inside a native-area scope. Area cancellation can end the tick
			// before anything else runs.
			try(JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
			if (JutsuEffectContext.cancelCurrentNativeArea(this))
				return;
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.func_213317_d(Vector3d.field_186680_a);
			this.field_70143_R = 0.0F;
			// Clients stop emitting once the fade flag arrives or the duration computed from the
			// synced creation tick has passed, and drop the trail history.
			if (this.field_70170_p.field_72995_K) {
				long clientNow = this.field_70170_p.func_82737_E();
				if (this.isVisualFadeActive() || clientNow >= this.getCreatedAt() + DURATION_TICKS)
					this.clientTrail.clear();
				else
					this.spawnClientVortex();
				return;
			}
			ServerPlayerEntity owner = this.getServerOwner();
			long now = this.field_70170_p.func_82737_E();
			// A fading vortex does nothing but wait. It calls the base removal directly, because
			// the override would try to settle a receipt that is already settled.
			if (this.isVisualFadeActive()) {
				if (AmaterasuFlameControlMath.isVisualFadeComplete(this.expiresAt, now, VISUAL_FADE_TICKS))
					super.func_70106_y();
				return;
			}
			// Any broken invariant ends the vortex and settles the receipt: bad saved data, an
			// uncommitted gate, an owner who is gone or in another world, lost requirements, a
			// receipt for another cast, impossible timestamps, or a center that left loaded or
			// bordered space.
			if (this.invalidSavedData || !this.lifecycle.isCommitted() || owner == null || !owner.func_70089_S() || owner.field_70128_L
					|| owner.func_175149_v() || owner.field_70170_p != this.field_70170_p || !meetsRuntimeRequirements(owner)
					|| !this.ownerPointsToThisController(owner) || this.getCreatedAt() > now || this.expiresAt <= this.getCreatedAt()
					|| !isRuntimeCenterValid(this.field_70170_p, this.func_213303_ch())) {
				this.expireAndRemove(owner);
				return;
			}
			if (now >= this.expiresAt) {
				this.finishGameplayAndBeginVisualFade(owner);
				return;
			}
			// Losing steering authority mid-cast releases the slot but keeps the momentum, which
			// then decays through braking.
			if (this.isSteering()) {
				if (!this.retainsSteeringAuthority(owner)) {
					this.stopSteering(owner);
					this.coastToStop();
				} else
					this.steerTowardLook(owner);
			} else
				this.coastToStop();
			// Targets are touched only once formation progress is above zero.
			double progress = formationProgress(this.getCreatedAt(), now);
			if (progress > 0.0)
				this.affectTargets(owner, now, progress);
			}
		}

		/**
		 * Keeping control requires the original control slot to still hold this jutsu, unless copy
		 * authority grants it.
		 */
		private boolean retainsSteeringAuthority(ServerPlayerEntity owner) {
			return meetsRuntimeRequirements(owner) && !CombatControlStatusSystem.isJutsuSilenced(owner)
					&& this.ownerPointsToThisController(owner)
					&& (REQUIREMENT_ID.equals(ShinobiBuildSystem.getCombatSlot(owner, this.getControlSlot()))
					|| JutsuCopyAuthority.grants(owner, REQUIREMENT_ID));
		}

		/**
		 * Every field must match: controller UUID, cast id, expiry, and the pending-cooldown flag.
		 * A receipt for any other or later cast fails, so this vortex stops acting for that
		 * player.
		 */
		private boolean ownerPointsToThisController(ServerPlayerEntity owner) {
			CompoundNBT data = owner.getPersistentData();
			return data.func_186855_b(ACTIVE_CONTROLLER_KEY) && data.func_74767_n(ACTIVE_COOLDOWN_PENDING_KEY)
					&& data.func_150297_b(ACTIVE_CAST_ID_KEY, TAG_ANY_NUMERIC) && data.func_74762_e(ACTIVE_CAST_ID_KEY) == this.castId
					&& data.func_150297_b(ACTIVE_EXPIRES_AT_KEY, TAG_ANY_NUMERIC) && data.func_74763_f(ACTIVE_EXPIRES_AT_KEY) == this.expiresAt
					&& this.func_110124_au().equals(data.func_186857_a(ACTIVE_CONTROLLER_KEY));
		}

		/**
		 * Returns false without changing anything unless the vortex is live, committed, not
		 * finalized, owned and referenced by this player, unexpired, and the pressed slot holds
		 * this jutsu.
		 */
		public boolean resumeSteering(ServerPlayerEntity owner, int pressedSlot) {
			if (owner == null || owner.field_70170_p != this.field_70170_p || this.field_70170_p.field_72995_K || !owner.func_70089_S()
					|| owner.field_70128_L || owner.func_175149_v() || !this.lifecycle.isCommitted() || this.lifecycle.isFinalized() || !owner.func_110124_au().equals(this.getOwnerUuid())
					|| !this.ownerPointsToThisController(owner) || !ShinobiBuildSystem.isValidSlot(pressedSlot)
					|| !REQUIREMENT_ID.equals(ShinobiBuildSystem.getCombatSlot(owner, pressedSlot)) || !meetsRuntimeRequirements(owner)
					|| CombatControlStatusSystem.isJutsuSilenced(owner)
					|| this.field_70170_p.func_82737_E() >= this.expiresAt)
				return false;
			if (this.isSteering() && this.getControlSlot() == pressedSlot) {
				// Already steering from this slot: refresh routing without restarting the animation.
				owner.getPersistentData().func_74768_a(ACTIVE_CONTROL_SLOT_KEY, pressedSlot);
				JutsuLockoutSystem.activateJutsuLockout(owner, REQUIREMENT_ID, SELECTED_MOVE);
				return true;
			}
			// Moving control to another slot sends the release animation (state 2) to the old slot
			// and the active animation (state 1) to the new one.
			int previousSlot = this.getControlSlot();
			if (this.isSteering() && previousSlot != pressedSlot && ShinobiBuildSystem.isValidSlot(previousSlot))
				IceeMenuNetwork.sendCombatSlotAnimation(owner, previousSlot, 2);
			this.field_70180_af.func_187227_b(CONTROL_SLOT, pressedSlot);
			this.field_70180_af.func_187227_b(STEERING, true);
			owner.getPersistentData().func_74768_a(ACTIVE_CONTROL_SLOT_KEY, pressedSlot);
			JutsuLockoutSystem.activateJutsuLockout(owner, REQUIREMENT_ID, SELECTED_MOVE);
			IceeMenuNetwork.sendCombatSlotAnimation(owner, pressedSlot, 1);
			return true;
		}

		/**
		 * An unreachable or invalid look target makes the vortex brake instead of steering toward
		 * a blocked point.
		 */
		private void steerTowardLook(ServerPlayerEntity owner) {
			Vector3d target = resolveLookTarget(owner);
			if (target == null || !isPlacementValid(this.field_70170_p, this, target)) {
				this.coastToStop();
				return;
			}
			Vector3d current = this.func_213303_ch();
			AmaterasuFlameControlMath.MotionStep planned = AmaterasuFlameControlMath.acceleratedSteeringStep(current, this.steeringVelocity,
					target, STEERING_MAX_SPEED, STEERING_ACCELERATION, STEERING_BRAKING,
					STEERING_ARRIVAL_RADIUS, STEERING_STOP_EPSILON);
			this.applyValidatedMovement(planned);
		}

		private void coastToStop() {
			AmaterasuFlameControlMath.MotionStep planned = AmaterasuFlameControlMath.brakingStep(this.func_213303_ch(), this.steeringVelocity,
					STEERING_MAX_SPEED, STEERING_BRAKING, STEERING_STOP_EPSILON);
			this.applyValidatedMovement(planned);
		}

		/**
		 * Non-finite input or a zero move clears the velocity. Otherwise the move is split into
		 * pieces: a 0.65 move gives ceil(3.25) = 4 pieces of 0.1625, and the vortex stops at the
		 * last valid one. When blocked, the velocity becomes the distance actually travelled, so
		 * it does not keep pushing into the obstacle at full speed.
		 */
		private void applyValidatedMovement(AmaterasuFlameControlMath.MotionStep planned) {
			Vector3d current = this.func_213303_ch();
			if (planned == null || !ChidoriTechniqueSupport.isFinite(current) || !ChidoriTechniqueSupport.isFinite(planned.getPosition())
					|| !ChidoriTechniqueSupport.isFinite(planned.getVelocity())) {
				this.setSteeringVelocity(Vector3d.field_186680_a);
				return;
			}
			Vector3d displacement = planned.getPosition().func_178788_d(current);
			double distance = displacement.func_72433_c();
			if (!Double.isFinite(distance)) {
				this.setSteeringVelocity(Vector3d.field_186680_a);
				return;
			}
			if (distance <= 1.0E-12) {
				this.setSteeringVelocity(Vector3d.field_186680_a);
				return;
			}
			int substeps = Math.max(1, (int)Math.ceil(distance / STEERING_COLLISION_SUBSTEP));
			Vector3d accepted = current;
			boolean blocked = false;
			for (int step = 1; step <= substeps; step++) {
				Vector3d candidate = current.func_178787_e(displacement.func_186678_a((double)step / substeps));
				if (!isPlacementValid(this.field_70170_p, this, candidate)) {
					blocked = true;
					break;
				}
				accepted = candidate;
			}
			Vector3d actualDisplacement = accepted.func_178788_d(current);
			if (actualDisplacement.func_189985_c() > 0.0)
				this.func_70107_b(accepted.field_72450_a, accepted.field_72448_b, accepted.field_72449_c);
			this.setSteeringVelocity(blocked ? actualDisplacement : planned.getVelocity());
		}

		/**
		 * The velocity is capped before it is stored. On the server it is also replicated, X and Z
		 * only, rounded to 1/256.
		 */
		private void setSteeringVelocity(Vector3d velocity) {
			Vector3d safe = capSteeringVelocity(velocity);
			this.steeringVelocity = safe;
			if (!this.field_70170_p.field_72995_K) {
				this.field_70180_af.func_187227_b(STEERING_VELOCITY_X, quantizedVelocity(safe.field_72450_a));
				this.field_70180_af.func_187227_b(STEERING_VELOCITY_Z, quantizedVelocity(safe.field_72449_c));
			}
		}

		/**
		 * Example: (1.3, 0, 0) has length 1.3, above 0.65, so it is scaled by 0.5 to (0.65, 0, 0).
		 * Non-finite input becomes zero.
		 */
		private static Vector3d capSteeringVelocity(Vector3d velocity) {
			if (!ChidoriTechniqueSupport.isFinite(velocity))
				return Vector3d.field_186680_a;
			double lengthSquared = velocity.func_189985_c();
			if (lengthSquared <= STEERING_MAX_SPEED * STEERING_MAX_SPEED)
				return velocity;
			return velocity.func_186678_a(STEERING_MAX_SPEED / Math.sqrt(lengthSquared));
		}

		/**
		 * Example: 0.1 × 256 = 25.6 rounds to 26, which is sent as 0.1015625.
		 */
		private static float quantizedVelocity(double component) {
			// Rounded to 1/256 before replication.
			return (float)(Math.rint(component * 256.0) / 256.0);
		}

		/**
		 * The radius is RADIUS times formation clamped to 0.12–1, so it starts at 0.9 blocks. The
		 * height grows linearly. At formation 0.5 the cylinder is 3.75 wide in radius and 7.5
		 * tall.
		 */
		private void affectTargets(ServerPlayerEntity owner, long now, double formation) {
			double activeRadius = RADIUS * MathHelper.func_151237_a(formation, 0.12, 1.0);
			double activeHeight = HEIGHT * formation;
			Vector3d center = this.func_213303_ch();
			AxisAlignedBB bounds = effectBounds(center, activeRadius, activeHeight);
			boolean damagePulse = isDamagePulse(this.getCreatedAt(), now);
			// The broad candidate query is refreshed on damage pulses and every few ticks;
			// each candidate is still checked exactly below.
			if (damagePulse || now >= this.nextCandidateRefreshAt) {
				// The query box is inflated 1.3 blocks sideways and 1 block vertically, so the
				// cached list still covers targets after the vortex or the targets move between
				// refreshes.
				double steeringMargin = 1.3;
				AxisAlignedBB queryBounds = bounds.func_72314_b(steeringMargin, 1.0, steeringMargin);
				this.cachedCandidates = new ArrayList<>(MultipartCombatTargets.livingEntities(this.field_70170_p, queryBounds,
						candidate -> candidate != owner && candidate.func_70089_S()));
				this.nextCandidateRefreshAt = now + TARGET_QUERY_INTERVAL_TICKS;
			}
			for (LivingEntity target : this.cachedCandidates) {
				if (!isValidTarget(owner, target) || !isInsideCylinder(target, center, activeRadius, activeHeight))
					continue;
				// Line of effect is traced from the vortex axis at the target's mid-height,
				// clamped into the formed column, so tall or low targets are tested at a height
				// the column reaches.
				AxisAlignedBB targetBounds = MultipartCombatTargets.nearestBounds(target, center);
				double exposedY = MathHelper.func_151237_a((targetBounds.field_72338_b + targetBounds.field_72337_e) * 0.5,
						center.field_72448_b, center.field_72448_b + activeHeight);
				Vector3d effectPoint = new Vector3d(center.field_72450_a, exposedY, center.field_72449_c);
				// A target is skipped entirely, with no pull and no damage, when there is no line
				// of effect or when absorption protects it.
				if (!JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, effectPoint, target,
						surface -> AmaterasuFlameControlMath.isInsideCylinder(surface, center, activeRadius, activeHeight))
						|| PretaChakraAbsorptionSystem.tryProtectTarget(target, owner, REQUIREMENT_ID))
					continue;
				// Targets passing func_70104_M are pulled: players through a message to their own
				// client, everything else by setting motion here.
				if (target.func_70104_M()) {
					if (target instanceof ServerPlayerEntity) {
						AmaterasuFlameControlPullNetwork.sendPull((ServerPlayerEntity)target, this, now, formation);
					} else {
						applyPull(target, center, activeRadius);
					}
				}
				// Damage lands only on pulse ticks. The burn is added only when the hit landed and
				// the target survived it.
				if (damagePulse && attack(owner, target, DAMAGE_PER_HIT) && target.func_70089_S())
					ItachiAmaterasuSystem.applyOwnedBurn(owner, target, this.castId);
			}
		}

		/**
		 * All four checks must pass: the general target rule, hostility, and two protection
		 * effects.
		 */
		private static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
			return ChidoriTechniqueSupport.isValidTarget(owner, target)
					&& JutsuRadialCombat.canAffectHostileTarget(owner, target)
					&& !CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target)
					&& !YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(owner, target);
		}

		/**
		 * A multipart target counts as inside when any of its bounding boxes is inside the
		 * cylinder.
		 */
		private static boolean isInsideCylinder(LivingEntity target, Vector3d center, double radius, double height) {
			return MultipartCombatTargets.anyBounds(target,
					surface -> AmaterasuFlameControlMath.isInsideCylinder(surface, center, radius, height));
		}

		/**
		 * Looser than isPlacementValid: there is no core collision or wider area-load check. A
		 * vortex that drifts next to blocks survives, and only its movement is refused.
		 */
		private static boolean isRuntimeCenterValid(World world, Vector3d center) {
			return world != null && ChidoriTechniqueSupport.isFinite(center) && center.field_72448_b >= 0.0
					&& center.field_72448_b + HEIGHT < world.func_217301_I() && world.func_175667_e(new BlockPos(center))
					&& ChidoriTechniqueSupport.isFullyInsideWorldBorder(world, effectBounds(center, RADIUS, HEIGHT));
		}

		/**
		 * The pull is horizontal only. It is skipped when the target's motion is non-finite, when
		 * the result is unchanged, or when the target's box moved by the new motion would collide.
		 */
		private void applyPull(LivingEntity target, Vector3d center, double activeRadius) {
			Vector3d current = target.func_213322_ci();
			if (!ChidoriTechniqueSupport.isFinite(current))
				return;
			Vector3d inward = new Vector3d(center.field_72450_a - target.func_226277_ct_(), 0.0, center.field_72449_c - target.func_226281_cx_());
			Vector3d next = AmaterasuFlameControlMath.pullMotion(current, inward, activeRadius, target.func_233570_aj_(),
					target.func_233637_b_(Attributes.field_233820_c_));
			if (!ChidoriTechniqueSupport.isFinite(next) || next.equals(current))
				return;
			AxisAlignedBB horizontalStep = target.func_174813_aQ().func_72317_d(next.field_72450_a, 0.0, next.field_72449_c);
			if (!this.field_70170_p.func_226665_a__(target, horizontalStep))
				return;
			target.func_213317_d(next);
			target.field_70133_I = true;
		}

		/**
		 * The damage source depends on the target: facility receivers get the facility-structure
		 * source, everything else the jutsu's own source.
		 */
		private static boolean attack(LivingEntity owner, LivingEntity target, float amount) {
			int previousHurtResistantTime = target.field_70172_ad;
			// Clear the hurt-resistance window so the pulse can land; restore it if the hit fails.
			target.field_70172_ad = 0;
			DamageSource source = target instanceof MiningFacilityDamageReceiverEntity
					? ElementalJutsuDamage.facilityStructure(owner)
					: ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, owner);
			boolean hit = ShinobiDamageFeedbackAttribution.attack(owner, target, source, amount);
			if (!hit)
				target.field_70172_ad = previousHurtResistantTime;
			return hit;
		}

		/**
		 * Order matters: the smoothed center and the bend are updated before the trail records
		 * movement and the layers sample positions, so every layer in a tick uses the same base.
		 */
		private void spawnClientVortex() {
			long now = this.field_70170_p.func_82737_E();
			double progress = formationProgress(this.getCreatedAt(), now);
			if (progress <= 0.0)
				return;
			Vector3d base = this.updateClientDisplayCenter();
			this.updateClientBend();
			this.clientTrail.recordMovement(base, now, movementSpeed(this.clientDisplayVelocity), this::resolveTrailContact);
			// The detail tier is chosen at the middle of the currently formed column.
			Vector3d lodProbe = base.func_72441_c(0.0, HEIGHT * progress * 0.5, 0.0);
			int distanceTier = JutsuVisualBudget.distanceTierAt(lodProbe);
			int qualityTier = JutsuVisualBudget.qualityTier();
			AmaterasuFlameControlVisualPlan.EmissionPlan plan = AmaterasuFlameControlVisualPlan.planFor(distanceTier, qualityTier);
			long visualAge = Math.max(0L, now - this.getCreatedAt());
			this.emitMainRibbons(plan, base, visualAge, progress);
			this.emitDenseCore(plan, base, visualAge, progress);
			this.emitRotatingRibs(plan, base, visualAge, progress);
			this.emitCounterEddies(plan, base, visualAge, progress);
			this.emitBaseSuctionCollar(plan, base, visualAge, progress);
			this.emitMovementTrail(distanceTier, qualityTier, now);
			this.emitTurbulentCrown(plan, base, visualAge, progress);
			this.emitSheddingWisps(plan, base, visualAge, progress);
		}

		@Nullable
		private Vector3d resolveTrailContact(Vector3d pathPoint, Vector3d pathTangent, int sequence) {
			Vector3d probe = AmaterasuFlameControlTrailPlan.contactProbePoint(pathPoint, pathTangent, this.getVisualSeed(), sequence);
			if (probe == null || !this.field_70170_p.func_175667_e(new BlockPos(probe)))
				return null;
			boolean fullColumnProbe = (sequence & 3) == 3;
			Vector3d start = probe.func_72441_c(0.0, fullColumnProbe ? HEIGHT + 0.5 : TRAIL_GROUND_PROBE_ABOVE, 0.0);
			Vector3d end = probe.func_72441_c(0.0, -TRAIL_PROBE_BELOW, 0.0);
			BlockRayTraceResult hit = this.field_70170_p.func_217299_a(new RayTraceContext(
					start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			// Only upward-facing block hits count as floor contact.
			if (hit.func_216346_c() != RayTraceResult.Type.BLOCK || hit.func_216354_b() != Direction.UP)
				return null;
			Vector3d point = hit.func_216347_e();
			return new Vector3d(point.field_72450_a, point.field_72448_b + TRAIL_SURFACE_OFFSET, point.field_72449_c);
		}

		/**
		 * Each emit method forwards one layer and its planned steady count to emitVisualLayer.
		 */
		private void emitMainRibbons(AmaterasuFlameControlVisualPlan.EmissionPlan plan, Vector3d base, long age, double formation) {
			this.emitVisualLayer(AmaterasuFlameControlVisualPlan.Layer.RIBBON,
					plan.getCount(AmaterasuFlameControlVisualPlan.Layer.RIBBON), base, age, formation);
		}

		private void emitDenseCore(AmaterasuFlameControlVisualPlan.EmissionPlan plan, Vector3d base, long age, double formation) {
			this.emitVisualLayer(AmaterasuFlameControlVisualPlan.Layer.CORE,
					plan.getCount(AmaterasuFlameControlVisualPlan.Layer.CORE), base, age, formation);
		}

		private void emitRotatingRibs(AmaterasuFlameControlVisualPlan.EmissionPlan plan, Vector3d base, long age, double formation) {
			this.emitVisualLayer(AmaterasuFlameControlVisualPlan.Layer.RIB,
					plan.getCount(AmaterasuFlameControlVisualPlan.Layer.RIB), base, age, formation);
		}

		private void emitCounterEddies(AmaterasuFlameControlVisualPlan.EmissionPlan plan, Vector3d base, long age, double formation) {
			this.emitVisualLayer(AmaterasuFlameControlVisualPlan.Layer.EDDY,
					plan.getCount(AmaterasuFlameControlVisualPlan.Layer.EDDY), base, age, formation);
		}

		private void emitBaseSuctionCollar(AmaterasuFlameControlVisualPlan.EmissionPlan plan, Vector3d base, long age, double formation) {
			this.emitVisualLayer(AmaterasuFlameControlVisualPlan.Layer.BASE,
					plan.getCount(AmaterasuFlameControlVisualPlan.Layer.BASE), base, age, formation);
		}

		private void emitTurbulentCrown(AmaterasuFlameControlVisualPlan.EmissionPlan plan, Vector3d base, long age, double formation) {
			this.emitVisualLayer(AmaterasuFlameControlVisualPlan.Layer.CROWN,
					plan.getCount(AmaterasuFlameControlVisualPlan.Layer.CROWN), base, age, formation);
		}

		private void emitSheddingWisps(AmaterasuFlameControlVisualPlan.EmissionPlan plan, Vector3d base, long age, double formation) {
			this.emitVisualLayer(AmaterasuFlameControlVisualPlan.Layer.WISP,
					plan.getCount(AmaterasuFlameControlVisualPlan.Layer.WISP), base, age, formation);
		}

		/**
		 * Spreads count samples evenly over the layer's full topology. With 12 topology slots and
		 * count 4, the source ordinals are 1, 4, 7 and 10. age & 7 cycles the budget key through
		 * eight phases, so the same slot gets a fresh chance on later ticks.
		 */
		private void emitVisualLayer(
				AmaterasuFlameControlVisualPlan.Layer layer, int steadyCount, Vector3d base, long age, double formation) {
			int count = formationAdjustedCount(layer, steadyCount, formation);
			int topologyCount = AmaterasuFlameControlVisualPlan.fullTopologyCount(layer);
			int temporalPhase = (int)(age & 7L);
			for (int ordinal = 0; ordinal < count; ordinal++) {
				int sourceOrdinal = Math.min(topologyCount - 1,
						(int)Math.floor((ordinal + 0.5) * topologyCount / count));
				AmaterasuFlameControlVisualPlan.Sample sample = AmaterasuFlameControlVisualPlan.sample(
						layer, sourceOrdinal, topologyCount, this.getVisualSeed(),
						age, formation, base, this.clientBend);
				if (sample == null)
					continue;
				Vector3d point = sample.getPosition();
				// The key is a deterministic hash of entity, seed, layer, slot and phase, so the
				// ambient budget sees the same key for the same particle slot.
				int stableKey = this.func_145782_y() * 73471
						^ this.getVisualSeed() * 193
						^ layer.ordinal() * 522133279
						^ sourceOrdinal * 8191
						^ temporalPhase * 131071;
				if (!JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, point, stableKey))
					continue;
				AmaterasuParticleEmitter.spawnOrbiting(
						this.field_70170_p, this,
						point.field_72450_a, point.field_72448_b, point.field_72449_c,
						sample.getMotion(), sample.getScale(), sample.getOrbitCenter(),
						sample.getAngularVelocity(), sample.getVerticalVelocity(),
						sample.getRadialDrift(), sample.getTurbulence());
			}
		}

		/**
		 * Attempts are capped at 18 and at three per recorded section. now & 0xf gives a 16-tick
		 * phase for the noise and the budget keys.
		 */
		private void emitMovementTrail(int distanceTier, int qualityTier, long now) {
			this.clientTrail.prune(now);
			int sectionCount = this.clientTrail.size();
			if (sectionCount <= 0)
				return;
			int attempts = Math.min(
					18,
					AmaterasuFlameControlTrailPlan.emissionAttempts(distanceTier, qualityTier));
			// Example: two sections and a plan of 12 attempts leave min(12, 6) = 6 attempts.
			attempts = Math.min(attempts, sectionCount * 3);
			int temporalPhase = (int)(now & 0xf);
			for (int ordinal = 0; ordinal < attempts; ordinal++) {
				int sectionIndex = AmaterasuFlameControlTrailPlan.sectionIndexForAttempt(sectionCount, ordinal, attempts);
				if (sectionIndex < 0)
					continue;
				AmaterasuFlameControlTrailPlan.Section section = this.clientTrail.get(sectionIndex);
				AmaterasuFlameControlTrailPlan.VisualSample sample = AmaterasuFlameControlTrailPlan.visualSample(
						section, now, this.getVisualSeed(), ordinal);
				if (sample == null)
					continue;
				// The sample density acts as the spawn probability.
				double densityRoll = AmaterasuFlameControlVisualPlan.deterministicNoise(
						this.getVisualSeed(), 8, section.getSequence(), ordinal * 31 + temporalPhase) * 0.5 + 0.5;
				if (densityRoll > sample.getDensity())
					continue;
				Vector3d point = sample.getPosition();
				int stableKey = this.func_145782_y() * 73471
						^ this.getVisualSeed() * 193
						^ section.getSequence() * 8191
						^ ordinal * 131071
						^ temporalPhase * 524287;
				if (!JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, point, stableKey))
					continue;
				AmaterasuParticleEmitter.spawnTrail(
						this.field_70170_p,
						point.field_72450_a, point.field_72448_b, point.field_72449_c,
						sample.getMotion(), sample.getScale(), sample.getRemainingLifetime());
			}
		}

		/**
		 * Example, RIBBON with a steady count of 10 at formation 0.5: ceil(10 × (0.42 + 0.29)) =
		 * 8. Layers with a threshold start from zero below it, so WISP at 0.5 gives ceil(10 ×
		 * 0.45) = 5. The result is clamped to 0 through the steady count.
		 */
		private static int formationAdjustedCount(AmaterasuFlameControlVisualPlan.Layer layer, int steadyCount, double formation) {
			if (formation >= 1.0)
				return steadyCount;
			// Each layer ramps its particle count in with formation at its own rate.
			double start;
			double weight;
			switch (layer) {
				case RIBBON:
					start = 0.42;
					weight = 0.58;
					break;
				case CORE:
					start = 0.24;
					weight = 0.76;
					break;
				case BASE:
					start = 0.58;
					weight = 0.42;
					break;
				case RIB:
					start = formation < 0.24 ? 0.0 : 0.18;
					weight = 0.82;
					break;
				case EDDY:
					start = formation < 0.44 ? 0.0 : 0.12;
					weight = 0.88;
					break;
				case CROWN:
					start = formation < 0.32 ? 0.0 : 0.16;
					weight = 0.84;
					break;
				case WISP:
					start = formation < 0.58 ? 0.0 : 0.10;
					weight = 0.90;
					break;
				default:
					start = 0.0;
					weight = 1.0;
					break;
			}
			return MathHelper.func_76125_a((int)Math.ceil(steadyCount * (start + weight * formation)), 0, steadyCount);
		}

		/**
		 * Resets all client visual state and snaps on first use, on a non-finite center, or when
		 * the lag exceeds 3.25 blocks. Otherwise it chases the synced position with a critically
		 * damped step.
		 */
		private Vector3d updateClientDisplayCenter() {
			Vector3d snapshot = this.func_213303_ch();
			if (this.clientDisplayCenter == null || !ChidoriTechniqueSupport.isFinite(this.clientDisplayCenter)
					|| this.clientDisplayCenter.func_72436_e(snapshot) > CLIENT_CENTER_SNAP_DISTANCE * CLIENT_CENTER_SNAP_DISTANCE) {
				this.clearClientVisualState();
				this.clientDisplayCenter = snapshot;
				return this.clientDisplayCenter;
			}

			boolean manuallyControlled = this.isSteering();
			AmaterasuFlameControlMath.MotionStep displayStep =
					AmaterasuFlameControlMath.criticallyDampedStep(this.clientDisplayCenter, snapshot,
							this.clientDisplayVelocity, clientMotionSmoothTicks(manuallyControlled),
							clientDisplayMaximumSpeed(manuallyControlled));
			this.clientDisplayCenter = displayStep.getPosition();
			this.clientDisplayVelocity = displayStep.getVelocity();
			return this.clientDisplayCenter;
		}

		/**
		 * The bend's rate of change is limited to 0.16 per tick, so sudden steering changes lean
		 * the vortex gradually.
		 */
		private void updateClientBend() {
			// Driven by the replicated steering velocity, not the displayed vortex velocity.
			Vector3d replicatedVelocity = new Vector3d(this.field_70180_af.func_187225_a(STEERING_VELOCITY_X), 0.0,
					this.field_70180_af.func_187225_a(STEERING_VELOCITY_Z));
			Vector3d desiredBend = AmaterasuFlameControlVisualPlan.bendForVelocity(replicatedVelocity);
			AmaterasuFlameControlMath.MotionStep bendStep =
					AmaterasuFlameControlMath.criticallyDampedStep(this.clientBend, desiredBend,
							this.clientBendVelocity, CLIENT_BEND_SMOOTH_TICKS, CLIENT_MAX_BEND_CHANGE);
			this.clientBend = bendStep.getPosition();
			this.clientBendVelocity = bendStep.getVelocity();
		}

		private static double movementSpeed(Vector3d velocity) {
			if (!ChidoriTechniqueSupport.isFinite(velocity))
				return 0.0;
			return velocity.func_72433_c();
		}

		private void clearClientVisualState() {
			this.clientTrail.clear();
			this.clientDisplayCenter = null;
			this.clientDisplayVelocity = Vector3d.field_186680_a;
			this.clientBend = Vector3d.field_186680_a;
			this.clientBendVelocity = Vector3d.field_186680_a;
		}

		/**
		 * Particles translate with the smoothed display center while it is valid, and fall back to
		 * the raw entity position otherwise.
		 */
		@Override
		public Vector3d getParticleTranslationAnchor() {
			return this.clientDisplayCenter != null && ChidoriTechniqueSupport.isFinite(this.clientDisplayCenter)
					? this.clientDisplayCenter : this.func_213303_ch();
		}

		@Nullable
		public UUID getOwnerUuid() {
			return this.field_70180_af.func_187225_a(OWNER).orElse(null);
		}

		public int getControlSlot() {
			return this.field_70180_af.func_187225_a(CONTROL_SLOT);
		}

		public boolean isSteering() {
			return this.field_70180_af.func_187225_a(STEERING);
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public long getExpiresAt() {
			return this.expiresAt;
		}

		public int getCastId() {
			return this.castId;
		}

		public boolean isCastCommitted() {
			return this.lifecycle.isCommitted();
		}

		public boolean isVisualFadeActive() {
			return this.field_70180_af.func_187225_a(VISUAL_FADE);
		}

		/**
		 * The low half is masked to stop sign extension. Example: creation tick 0x180000000 stores
		 * low as -2147483648 and high as 1; masking turns low into 0x80000000, and the two halves
		 * rejoin to the original value.
		 */
		public long getCreatedAt() {
			long low = this.field_70180_af.func_187225_a(CREATED_LOW) & 0xffffffffL;
			long high = this.field_70180_af.func_187225_a(CREATED_HIGH);
			return (high << 32) | low;
		}

		private void setCreatedAt(long createdAt) {
			this.field_70180_af.func_187227_b(CREATED_LOW, (int)createdAt);
			this.field_70180_af.func_187227_b(CREATED_HIGH, (int)(createdAt >>> 32));
		}

		/**
		 * Resolved through the server player list by UUID. It is null on clients, without an
		 * owner, or when the owner is offline.
		 */
		@Nullable
		private ServerPlayerEntity getServerOwner() {
			UUID ownerId = this.getOwnerUuid();
			return ownerId != null && this.field_70170_p instanceof ServerWorld
					? ((ServerWorld)this.field_70170_p).func_73046_m().func_184103_al().func_177451_a(ownerId) : null;
		}

		/**
		 * The synced steering flag is always cleared. The player's lockout and stored control slot
		 * are touched only when the receipt still names this vortex, so an old vortex cannot
		 * release a newer cast's controls.
		 */
		public void stopSteering(@Nullable ServerPlayerEntity owner) {
			boolean wasSteering = this.isSteering();
			if (wasSteering)
				this.field_70180_af.func_187227_b(STEERING, false);
			if (owner == null || owner.field_70170_p != this.field_70170_p || !this.ownerPointsToThisController(owner))
				return;
			CompoundNBT data = owner.getPersistentData();
			boolean hadStoredControlSlot = data.func_150297_b(ACTIVE_CONTROL_SLOT_KEY, TAG_ANY_NUMERIC);
			JutsuLockoutSystem.clearJutsuLockout(owner, REQUIREMENT_ID);
			data.func_82580_o(ACTIVE_CONTROL_SLOT_KEY);
			// The release animation is sent only when something was actually held, either active
			// steering or a stored control slot.
			if (wasSteering || hadStoredControlSlot)
				if (ShinobiBuildSystem.isValidSlot(this.getControlSlot()))
					IceeMenuNetwork.sendCombatSlotAnimation(owner, this.getControlSlot(), 2);
		}

		public void expireAndRemove(@Nullable ServerPlayerEntity owner) {
			expireAndRemove(owner, false);
		}

		/**
		 * Area suppression fades the vortex rather than removing it outright, so clients see the
		 * fade and the receipt settles normally.
		 */
		public void cancelByAreaSuppression() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L)
				return;
			this.finishGameplayAndBeginVisualFade(this.getServerOwner());
		}

		/**
		 * A committed vortex switches to the synced fade flag and settles its owner's receipt,
		 * using its control slot as the fallback cooldown slot. An uncommitted one is removed at
		 * once with no cooldown. An infinite next refresh time keeps the target cache empty
		 * afterwards.
		 */
		private void finishGameplayAndBeginVisualFade(@Nullable ServerPlayerEntity owner) {
			if (this.isVisualFadeActive())
				return;
			boolean committed = this.lifecycle.claimCommittedFinalization();
			ServerPlayerEntity resolvedOwner = owner != null ? owner : this.getServerOwner();
			this.stopSteering(resolvedOwner);
			this.cachedCandidates = Collections.emptyList();
			this.nextCandidateRefreshAt = Long.MAX_VALUE;
			this.setSteeringVelocity(Vector3d.field_186680_a);
			this.func_213317_d(Vector3d.field_186680_a);
			if (!committed) {
				super.func_70106_y();
				return;
			}
			this.field_70180_af.func_187227_b(VISUAL_FADE, true);
			if (resolvedOwner != null)
				AmaterasuFlameControlSystem.settlePendingReceipt(
						resolvedOwner, this.func_110124_au(), this.getControlSlot(), false);
		}

		/**
		 * A second call after finalization only removes the entity. Settlement runs after the base
		 * removal, and only for a committed cast with a resolvable owner.
		 */
		private void expireAndRemove(@Nullable ServerPlayerEntity owner, boolean deferForDeathClone) {
			if (this.lifecycle.isFinalized()) {
				super.func_70106_y();
				return;
			}
			boolean committed = this.lifecycle.claimCommittedFinalization();
			ServerPlayerEntity resolvedOwner = owner != null ? owner : this.getServerOwner();
			this.stopSteering(resolvedOwner);
			this.cachedCandidates = Collections.emptyList();
			this.setSteeringVelocity(Vector3d.field_186680_a);
			super.func_70106_y();
			if (committed && resolvedOwner != null)
				AmaterasuFlameControlSystem.settlePendingReceipt(
						resolvedOwner, this.func_110124_au(), this.getControlSlot(), deferForDeathClone);
		}

		/**
		 * A removal requested from elsewhere on the server, for an unfinalized vortex, is routed
		 * through expireAndRemove so the owner's cooldown is still settled. Client copies and
		 * finalized vortices just clear client state and go.
		 */
		@Override
		public void func_70106_y() {
			if (!this.field_70170_p.field_72995_K && !this.lifecycle.isFinalized()) {
				this.expireAndRemove(this.getServerOwner());
				return;
			}
			this.clearClientVisualState();
			super.func_70106_y();
		}

		/**
		 * Every required key must be present with its type, and CastCommitted must be true. The
		 * slot, timestamps and id are then range-checked, and createdAt is capped so adding
		 * DURATION_TICKS cannot overflow. Any failure only sets invalidSavedData, and the next
		 * tick ends the vortex.
		 */
		@Override
		protected void func_70037_a(CompoundNBT nbt) {
			boolean valid = nbt != null && nbt.func_150297_b("SchemaVersion", TAG_ANY_NUMERIC)
					&& nbt.func_74762_e("SchemaVersion") == SAVED_DATA_SCHEMA_VERSION
					&& nbt.func_186855_b("Owner") && nbt.func_150297_b("ControlSlot", TAG_ANY_NUMERIC)
					&& nbt.func_150297_b("Steering", TAG_BYTE) && nbt.func_150297_b("CreatedAt", TAG_ANY_NUMERIC)
					&& nbt.func_150297_b("ExpiresAt", TAG_ANY_NUMERIC) && nbt.func_150297_b("CastId", TAG_ANY_NUMERIC)
					&& nbt.func_150297_b("VisualSeed", TAG_ANY_NUMERIC) && nbt.func_150297_b("CastCommitted", TAG_BYTE) && nbt.func_74767_n("CastCommitted");
			if (!valid) {
				this.invalidSavedData = true;
				return;
			}
			int slot = nbt.func_74762_e("ControlSlot");
			long createdAt = nbt.func_74763_f("CreatedAt"), savedExpiresAt = nbt.func_74763_f("ExpiresAt");
			int savedCastId = nbt.func_74762_e("CastId");
			if (!ShinobiBuildSystem.isValidSlot(slot) || createdAt < 0L || createdAt > Long.MAX_VALUE - DURATION_TICKS
					|| savedExpiresAt != createdAt + DURATION_TICKS || savedCastId <= 0) {
				this.invalidSavedData = true;
				return;
			}
			this.field_70180_af.func_187227_b(OWNER, Optional.of(nbt.func_186857_a("Owner")));
			this.field_70180_af.func_187227_b(CONTROL_SLOT, slot);
			this.field_70180_af.func_187227_b(STEERING, nbt.func_74767_n("Steering"));
			this.setCreatedAt(createdAt);
			this.field_70180_af.func_187227_b(VISUAL_SEED, nbt.func_74762_e("VisualSeed"));
			this.expiresAt = savedExpiresAt;
			this.castId = savedCastId;
			// Saved velocity is optional. Missing components load as zero, and setSteeringVelocity
			// caps whatever was stored.
			Vector3d savedVelocity = nbt.func_150297_b("SteeringVelocityX", TAG_ANY_NUMERIC)
					&& nbt.func_150297_b("SteeringVelocityY", TAG_ANY_NUMERIC)
					&& nbt.func_150297_b("SteeringVelocityZ", TAG_ANY_NUMERIC)
					? new Vector3d(nbt.func_74769_h("SteeringVelocityX"), nbt.func_74769_h("SteeringVelocityY"),
							nbt.func_74769_h("SteeringVelocityZ")) : Vector3d.field_186680_a;
			this.setSteeringVelocity(savedVelocity);
			// A valid load counts as committed, so the restored vortex can be matched against its
			// owner's receipt.
			this.lifecycle.commit();
			this.invalidSavedData = false;
		}

		/**
		 * Nothing is written for an uncommitted or finalized vortex, so a later load of that empty
		 * tag fails validation and is ended.
		 */
		@Override
		protected void func_213281_b(CompoundNBT nbt) {
			UUID owner = this.getOwnerUuid();
			if (owner == null || !ShinobiBuildSystem.isValidSlot(this.getControlSlot()) || this.castId <= 0
					|| this.expiresAt <= this.getCreatedAt() || !this.lifecycle.isCommitted()
					|| this.lifecycle.isFinalized())
				return;
			nbt.func_74768_a("SchemaVersion", SAVED_DATA_SCHEMA_VERSION);
			nbt.func_186854_a("Owner", owner);
			nbt.func_74768_a("ControlSlot", this.getControlSlot());
			nbt.func_74757_a("Steering", this.isSteering());
			nbt.func_74772_a("CreatedAt", this.getCreatedAt());
			nbt.func_74772_a("ExpiresAt", this.expiresAt);
			nbt.func_74768_a("CastId", this.castId);
			nbt.func_74768_a("VisualSeed", this.getVisualSeed());
			nbt.func_74780_a("SteeringVelocityX", this.steeringVelocity.field_72450_a);
			nbt.func_74780_a("SteeringVelocityY", this.steeringVelocity.field_72448_b);
			nbt.func_74780_a("SteeringVelocityZ", this.steeringVelocity.field_72449_c);
			nbt.func_74757_a("CastCommitted", true);
		}

		@Override
		public boolean func_184198_c(CompoundNBT nbt) {
			// Returns false without calling the base method while fading or once finalized.
			return !this.isVisualFadeActive() && !this.lifecycle.isFinalized() && super.func_184198_c(nbt);
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Spawn goes through NetworkHooks so clients build the entity with the custom client
			// factory.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}
	}
}
