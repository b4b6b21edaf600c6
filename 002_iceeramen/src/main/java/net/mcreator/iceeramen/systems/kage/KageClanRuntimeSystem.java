/*
 * Runs the server-side state of the kage clan abilities: desert suspension flight, lightning
 * chakra mode for players and NPCs, the water mirror, the boulder attack-speed slow, the King of
 * the Sky jump, the Blood Emperor death trigger and incoming-damage adjustments. Toggle and start
 * methods write flags, slots and end times into the player's build-data compound. The per-tick
 * handler reads these flags, charges upkeep, ends a mode once it expires or is locked, and keeps
 * attribute modifiers and visual controller entities in step. Static maps keyed by player UUID
 * hold desert input, ground time and momentum between ticks, and lifecycle events clear them.
 */
package net.mcreator.iceeramen.systems.kage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.BlockParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KageClanRuntimeSystem {
	/**
	 * Applied by reconcileAttributes as a MULTIPLY_TOTAL modifier, so 0.15 scales final movement
	 * speed by 1.15.
	 */
	public static final double KING_OF_THE_SKY_MOVEMENT_SPEED_BONUS = 0.15;
	public static final double DESERT_SUSPENSION_UPKEEP_PER_SECOND = 10.0;
	/**
	 * 0.5 per tick at 20 ticks per second matches the 10-per-second constant; tickDesert spends it
	 * once per player tick.
	 */
	private static final double DESERT_SUSPENSION_UPKEEP_PER_TICK = 0.5;
	public static final double LIGHTNING_CHAKRA_MODE_MOVEMENT_SPEED_BONUS = 0.45;
	public static final double LIGHTNING_CHAKRA_MODE_UPKEEP_PER_SECOND = 10.0;
	/**
	 * Returned by getDodgeChance only while the mode is active and unlocked; otherwise 0 is
	 * returned.
	 */
	public static final double LIGHTNING_CHAKRA_MODE_DODGE_CHANCE = 0.20;
	private static final double LIGHTNING_CHAKRA_MODE_UPKEEP_PER_TICK = 0.5;
	/**
	 * Fixed modifier ids let replaceModifier and removeModifier find and swap the same modifier
	 * each time, so repeated reconciles never stack copies.
	 */
	private static final UUID MOVE_ID = UUID.fromString("7cafda8e-1846-4aad-bffa-a6e87f21691c"), ATTACK_ID = UUID.fromString("65c50bb1-4389-4459-a383-d47ba67f7d1f"),
			BOULDER_ATTACK_ID = UUID.fromString("021417ad-e3ab-47a6-bfca-8fd20acf5db7");
	private static final UUID NPC_LIGHTNING_MOVE_ID = UUID.fromString("3f1e7c52-9a0d-4b7e-8c61-5d2a9e4f7b13");
	/**
	 * Key in the NPC's persistent data that holds the game time at which its lightning mode stops.
	 */
	public static final String NPC_LIGHTNING_UNTIL = "iceeramen_npc_lightning_mode_until";
	public static final double NPC_LIGHTNING_MOVE_BONUS = 0.25;
	public static final int NPC_LIGHTNING_DURATION_TICKS = 400;
	/**
	 * Player keys live in the build-data compound: an active flag, the casting slot (passed on
	 * when the cooldown is applied) and, for timed modes, an end game time. The boulder keys live
	 * in the target's persistent data. The client desert key is only written on the client side.
	 */
	private static final String DESERT_ACTIVE = "kage_desert_suspension_active", DESERT_SLOT = "kage_desert_suspension_slot", DESERT_END = "kage_desert_suspension_end",
			LIGHTNING_ACTIVE = "kage_lightning_mode_active", LIGHTNING_SLOT = "kage_lightning_mode_slot", MIRROR_ACTIVE = "kage_water_mirror_active",
			MIRROR_SLOT = "kage_water_mirror_slot", MIRROR_END = "kage_water_mirror_end", MIRROR_CAPACITY = "kage_water_mirror_capacity",
			BLOOD_COOLDOWN = "kage_blood_emperor_cooldown", BOULDER_END = "kage_boulder_attack_slow_end", BOULDER_OWNER = "kage_boulder_attack_slow_owner",
			CLIENT_DESERT_ACTIVE = "iceeramen_kage_desert_suspension_client";
	/**
	 * Speeds are the target velocity per tick. Accelerations are the fraction of the gap between
	 * current and target velocity that is closed each tick.
	 */
	private static final double DESERT_HORIZONTAL_SPEED = 0.50, DESERT_VERTICAL_SPEED = 0.25, DESERT_HORIZONTAL_ACCELERATION = 0.40,
			DESERT_VERTICAL_ACCELERATION = 0.42;
	/**
	 * Desert input older than this many ticks is treated as released, so the flight decays toward
	 * a hover.
	 */
	private static final int DESERT_INPUT_TIMEOUT_TICKS = 7;
	private static final double KING_JUMP_IMPULSE = 0.48299999999999993;
	/**
	 * In-memory per-player state shared by the handlers below. It is not stored in NBT, and
	 * clearMovementState drops every entry for a player.
	 */
	private static final Map<UUID, DesertInputState> DESERT_INPUTS = new HashMap<>();
	/**
	 * Last game tick the player stood on the ground; a King jump needs one within the last 4
	 * ticks.
	 */
	private static final Map<UUID, Long> LAST_GROUND_TICKS = new HashMap<>();
	private static final Map<UUID, Long> LAST_KING_JUMP_TICKS = new HashMap<>();
	/**
	 * Previous-tick position and the last per-tick horizontal displacement with its tick, kept so
	 * a King jump can keep momentum the current velocity has already lost.
	 */
	private static final Map<UUID, Vector3d> LAST_PLAYER_POSITIONS = new HashMap<>();
	private static final Map<UUID, Vector3d> LAST_HORIZONTAL_MOMENTUM = new HashMap<>();
	private static final Map<UUID, Long> LAST_HORIZONTAL_MOMENTUM_TICKS = new HashMap<>();

	private KageClanRuntimeSystem() {}

	/**
	 * A copy-authority grant wins outright. Otherwise the requirement must map to a clan, the
	 * player must have access to that clan and must hold the unlock for that requirement. An
	 * unknown requirement id gives a null clan and returns false.
	 */
	public static boolean isUnlocked(ServerPlayerEntity player, String requirementId) {
		if (JutsuCopyAuthority.grants(player, requirementId))
			return true;
		KageClanId clan = KageClanProgression.clanForRequirement(requirementId);
		return clan != null && KageClanAccessService.hasAccess(player, clan) && ShinobiUnlockService.hasUnlock(player, KageClanProgression.unlockId(requirementId));
	}

	/**
	 * Calling this again while the mode is active ends it with cooldown, so the same input acts as
	 * on and off. Both branches return true.
	 */
	public static boolean toggleDesertSuspension(ServerPlayerEntity player, int slot) {
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		if (data.func_74767_n(DESERT_ACTIVE)) {
			endDesertSuspension(player, true);
			return true;
		}
		data.func_74757_a(DESERT_ACTIVE, true);
		data.func_74768_a(DESERT_SLOT, slot);
		// The flight ends by itself 1200 game ticks after activation, even while chakra is still
		// available.
		data.func_74772_a(DESERT_END, player.field_70170_p.func_82737_E() + 1200L);
		DesertInputState state = new DesertInputState();
		// The flight starts from the player's current velocity, so the first tick blends from the
		// existing motion instead of starting at zero.
		state.flightMotion = player.func_213322_ci();
		DESERT_INPUTS.put(player.func_110124_au(), state);
		// Gravity is turned off and fall distance reset, so hovering builds no fall damage.
		// tickDesert repeats both every tick.
		player.func_189654_d(true);
		player.field_70143_R = 0;
		return true;
	}

	/**
	 * Ending needs no slot check, so an active mode can be switched off whatever slot is passed.
	 * Activation must come from the mode slot.
	 */
	public static boolean toggleLightningChakraMode(ServerPlayerEntity player, int slot) {
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		if (data.func_74767_n(LIGHTNING_ACTIVE)) {
			endLightningMode(player, true);
			return true;
		}
		if (!ShinobiBuildSystem.isModeSlot(slot))
			throw new IllegalArgumentException("Lightning Chakra Mode must be activated from the mode slot.");
		// Other active modes are cleared before this flag is set, leaving lightning the only
		// active mode.
		JutsuCombatService.clearOtherActiveModes(player, "kage_lightning_chakra_mode");
		data.func_74757_a(LIGHTNING_ACTIVE, true);
		data.func_74768_a(LIGHTNING_SLOT, slot);
		// Attributes are reconciled now so the 0.45 speed and 0.10 attack-speed bonuses apply at
		// once instead of on the next 20-tick pass.
		reconcileAttributes(player);
		StatusController.syncCombatModifierSummary(player);
		return true;
	}

	/**
	 * Overwrites all four keys without checking for an active mirror, so a recast restarts the
	 * 200-tick window and refills capacity to 100. Ending, and any cooldown, happen in
	 * tickWaterMirror or consumeWaterMirrorCapacity.
	 */
	public static void startWaterMirror(ServerPlayerEntity player, int slot) {
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		data.func_74757_a(MIRROR_ACTIVE, true);
		data.func_74768_a(MIRROR_SLOT, slot);
		data.func_74772_a(MIRROR_END, player.field_70170_p.func_82737_E() + 200L);
		data.func_74776_a(MIRROR_CAPACITY, 100.0F);
	}

	public static boolean hasWaterMirror(ServerPlayerEntity player) {
		return player != null && ShinobiBuildSystem.getData(player).func_74767_n(MIRROR_ACTIVE);
	}

	/**
	 * Refused on the client, for dead entities, for players and while a previous activation is
	 * still running. The speed modifier and aura controller are set here, and tickNpcLightningMode
	 * removes the modifier once the stored time passes.
	 */
	public static boolean activateLightningChakraModeNpc(LivingEntity npc, int ticks) {
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K || !npc.func_70089_S() || npc instanceof PlayerEntity || isNpcLightningModeActive(npc))
			return false;
		// The duration has a floor of 20 ticks; a request for 5 ticks still lasts 20.
		npc.getPersistentData().func_74772_a(NPC_LIGHTNING_UNTIL, npc.field_70170_p.func_82737_E() + Math.max(20, ticks));
		replaceModifier(npc, Attributes.field_233821_d_, NPC_LIGHTNING_MOVE_ID, "Lightning Chakra Mode (NPC)", NPC_LIGHTNING_MOVE_BONUS);
		ensureVisualController(npc, KageClanVisualEntities.Kind.LIGHTNING_AURA, true);
		return true;
	}

	public static boolean isNpcLightningModeActive(LivingEntity npc) {
		return npc != null && !(npc instanceof PlayerEntity) && npc.field_70170_p != null
				&& npc.getPersistentData().func_74763_f(NPC_LIGHTNING_UNTIL) > npc.field_70170_p.func_82737_E();
	}

	/**
	 * Runs only for entities that carry the key. Once the end time has passed or the entity has
	 * died, the key and the speed modifier are both removed, so this cleanup happens once.
	 */
	private static void tickNpcLightningMode(LivingEntity npc) {
		if (npc instanceof PlayerEntity || !npc.getPersistentData().func_74764_b(NPC_LIGHTNING_UNTIL))
			return;
		if (!npc.func_70089_S() || !isNpcLightningModeActive(npc)) {
			npc.getPersistentData().func_82580_o(NPC_LIGHTNING_UNTIL);
			removeModifier(npc, Attributes.field_233821_d_, NPC_LIGHTNING_MOVE_ID);
		}
	}

	/**
	 * Non-player owners can only have the lightning aura, and it is judged by the NPC end time.
	 * For players each kind maps to its build-data flag.
	 */
	public static boolean isVisualActive(LivingEntity owner, KageClanVisualEntities.Kind kind) {
		if (kind == KageClanVisualEntities.Kind.LIGHTNING_AURA && owner != null && !(owner instanceof PlayerEntity))
			return isNpcLightningModeActive(owner);
		if (!(owner instanceof ServerPlayerEntity) || kind == null)
			return false;
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		if (kind == KageClanVisualEntities.Kind.DESERT_PLATFORM)
			return data.func_74767_n(DESERT_ACTIVE);
		if (kind == KageClanVisualEntities.Kind.WATER_MIRROR)
			return data.func_74767_n(MIRROR_ACTIVE);
		if (kind == KageClanVisualEntities.Kind.LIGHTNING_AURA)
			return data.func_74767_n(LIGHTNING_ACTIVE);
		// The King arcs and the lightning aura are exclusive: the arcs show only while lightning
		// mode is off. ensureVisualControllers uses the same rule.
		if (kind == KageClanVisualEntities.Kind.KING_LIGHTNING_ARCS)
			return !data.func_74767_n(LIGHTNING_ACTIVE) && isUnlocked(player, "kage_king_of_the_sky");
		return false;
	}

	/**
	 * Non-positive amounts are ignored, and each hit costs at least 1. Example: capacity 100, a
	 * hit of 30 leaves 70, then a hit of 0.4 leaves 69.
	 */
	public static void consumeWaterMirrorCapacity(ServerPlayerEntity player, float amount) {
		if (player == null || amount <= 0 || !hasWaterMirror(player))
			return;
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		float remaining = data.func_74760_g(MIRROR_CAPACITY) - Math.max(1, amount);
		data.func_74776_a(MIRROR_CAPACITY, remaining);
		// Running out ends the mirror with cooldown at once instead of waiting for the next tick
		// check.
		if (remaining <= 0)
			endWaterMirror(player, true);
	}

	public static boolean isLightningChakraModeActive(ServerPlayerEntity player) {
		return player != null && ShinobiBuildSystem.getData(player).func_74767_n(LIGHTNING_ACTIVE) && isUnlocked(player, "kage_lightning_chakra_mode");
	}

	public static boolean isDesertSuspensionActive(ServerPlayerEntity player) {
		return player != null && ShinobiBuildSystem.getData(player).func_74767_n(DESERT_ACTIVE) && isUnlocked(player, "kage_desert_suspension");
	}

	/**
	 * On the client this reads the flag mirrored by updateClientDesertMovementActive. On the
	 * server it reads the build-data flag only, without the unlock check that
	 * isDesertSuspensionActive adds.
	 */
	public static boolean isDesertMovementActive(PlayerEntity player) {
		if (player == null || player.field_70170_p == null)
			return false;
		if (player.field_70170_p.field_72995_K)
			return player.getPersistentData().func_74767_n(CLIENT_DESERT_ACTIVE);
		return player instanceof ServerPlayerEntity && ShinobiBuildSystem.getData((ServerPlayerEntity) player).func_74767_n(DESERT_ACTIVE);
	}

	public static void updateClientDesertMovementActive(PlayerEntity player, boolean active) {
		if (player != null && player.field_70170_p != null && player.field_70170_p.field_72995_K)
			player.getPersistentData().func_74757_a(CLIENT_DESERT_ACTIVE, active);
	}

	/**
	 * Packets with a non-positive or stale sequence are dropped before any effect. A jump press
	 * only tries a King jump while suspension is off. Stick and ascend values are stored only
	 * while suspension is on.
	 */
	public static void acceptMovementInput(ServerPlayerEntity player, float forward, float strafe, boolean ascend, boolean descend, boolean jumpPressed, int sequence) {
		if (player == null || sequence <= 0)
			return;
		// The state is created even when suspension is off, so sequence tracking also filters jump
		// requests.
		DesertInputState state = DESERT_INPUTS.computeIfAbsent(player.func_110124_au(), id -> new DesertInputState());
		if (!state.acceptSequence(sequence))
			return;
		if (jumpPressed && !isDesertSuspensionActive(player))
			applyKingJumpRequest(player, forward, strafe);
		if (!isDesertSuspensionActive(player))
			return;
		state.forward = MathHelper.func_76131_a(forward, -1, 1);
		state.strafe = MathHelper.func_76131_a(strafe, -1, 1);
		state.ascend = ascend;
		state.descend = descend;
		// The game time of the input feeds the 7-tick freshness check in tickDesert.
		state.lastInputTick = player.field_70170_p.func_82737_E();
	}

	/**
	 * Pure function: each axis moves a fixed fraction toward a target velocity. Example: from
	 * rest, yaw 0, forward 1 gives a target Z of 0.5, so Z becomes 0.2 after one call and 0.32
	 * after the second.
	 */
	public static Vector3d calculateDesertMotion(Vector3d current, float yawDegrees, float forwardInput, float strafeInput, boolean ascend, boolean descend) {
		Vector3d safeCurrent = current == null ? Vector3d.field_186680_a : current;
		double fx = MathHelper.func_76131_a(forwardInput, -1, 1);
		double sx = MathHelper.func_76131_a(strafeInput, -1, 1);
		double length = Math.sqrt(fx * fx + sx * sx);
		// Diagonal input is scaled to unit length, so forward 1 with strafe 1 becomes about 0.707
		// each and is no faster than straight movement.
		if (length > 1) {
			fx /= length;
			sx /= length;
		}
		double radians = Math.toRadians(yawDegrees);
		// At yaw 0, forward points to +Z and positive strafe to +X. At yaw 90, forward points to
		// −X.
		double forwardX = -Math.sin(radians), forwardZ = Math.cos(radians), rightX = Math.cos(radians), rightZ = Math.sin(radians);
		// Pressing ascend and descend together cancels both, and the vertical target falls back to
		// 0, which is a hover.
		boolean desiredAscend = ascend && !descend;
		boolean desiredDescend = descend && !ascend;
		double desiredX = (forwardX * fx + rightX * sx) * DESERT_HORIZONTAL_SPEED;
		double desiredZ = (forwardZ * fx + rightZ * sx) * DESERT_HORIZONTAL_SPEED;
		double desiredY = desiredDescend ? -DESERT_VERTICAL_SPEED : (desiredAscend ? DESERT_VERTICAL_SPEED : 0.0);
		return new Vector3d(safeCurrent.field_72450_a + (desiredX - safeCurrent.field_72450_a) * DESERT_HORIZONTAL_ACCELERATION,
				safeCurrent.field_72448_b + (desiredY - safeCurrent.field_72448_b) * DESERT_VERTICAL_ACCELERATION, safeCurrent.field_72449_c + (desiredZ - safeCurrent.field_72449_c) * DESERT_HORIZONTAL_ACCELERATION);
	}

	private static void applyKingJumpRequest(ServerPlayerEntity player, float forwardInput, float strafeInput) {
		// No boost while dead, riding, gliding, in ability flight, in water or lava, on a
		// climbable block, or without the King of the Sky unlock.
		if (player == null || !player.func_70089_S() || player.func_184218_aH() || player.func_184613_cA() || player.field_71075_bZ.field_75100_b || player.func_70090_H()
				|| player.func_180799_ab() || player.func_70617_f_() || !isUnlocked(player, "kage_king_of_the_sky"))
			return;
		long now = player.field_70170_p.func_82737_E();
		Long lastGround = LAST_GROUND_TICKS.get(player.func_110124_au());
		Long lastBoost = LAST_KING_JUMP_TICKS.get(player.func_110124_au());
		// Example: grounded at tick 100, a request at 103 passes but one at 105 fails. A boost at
		// tick 100 blocks another until tick 108.
		if (lastGround == null || now - lastGround > 4L || lastBoost != null && now - lastBoost < 8L)
			return;

		Vector3d motion = player.func_213322_ci();
		Vector3d horizontal = bestPreservedHorizontalMomentum(player, motion, forwardInput, strafeInput, now);
		// The vertical speed is at least the fixed impulse, or 1.15 times the upward speed when
		// that is larger. An upward speed of 0.5 gives 0.575, and a downward speed counts as 0.
		double boostedVertical = Math.max(KING_JUMP_IMPULSE, Math.max(0.0, motion.field_72448_b) * 1.15);
		player.func_213293_j(horizontal.field_72450_a, boostedVertical, horizontal.field_72449_c);
		// Marking the player lets the new velocity reach the client, since the server changed it
		// here.
		player.field_70133_I = true;
		LAST_KING_JUMP_TICKS.put(player.func_110124_au(), now);
	}

	/**
	 * Picks the stronger of the current horizontal velocity and the displacement seen within the
	 * last 4 ticks. If both are near zero, it builds a vector from the stick input and the
	 * player's movement-speed attribute.
	 */
	private static Vector3d bestPreservedHorizontalMomentum(ServerPlayerEntity player, Vector3d current, float forwardInput, float strafeInput, long now) {
		Vector3d best = new Vector3d(current.field_72450_a, 0.0, current.field_72449_c);
		UUID id = player.func_110124_au();
		Vector3d observed = LAST_HORIZONTAL_MOMENTUM.get(id);
		Long observedAt = LAST_HORIZONTAL_MOMENTUM_TICKS.get(id);
		if (observed != null && observedAt != null && now - observedAt <= 4L && horizontalLengthSquared(observed) > horizontalLengthSquared(best))
			best = observed;
		// A squared length under 0.000001 means under 0.001 blocks per tick, which is treated as
		// no momentum.
		if (horizontalLengthSquared(best) < 0.000001) {
			double fx = MathHelper.func_76131_a(forwardInput, -1, 1);
			double sx = MathHelper.func_76131_a(strafeInput, -1, 1);
			double length = Math.sqrt(fx * fx + sx * sx);
			if (length > 1) {
				fx /= length;
				sx /= length;
			}
			// Input shorter than 0.01 gives no fallback, so the jump stays purely vertical.
			if (length > 0.01) {
				double yaw = Math.toRadians(player.field_70177_z);
				double speed = player.func_233637_b_(Attributes.field_233821_d_);
				best = new Vector3d((-Math.sin(yaw) * fx + Math.cos(yaw) * sx) * speed, 0.0, (Math.cos(yaw) * fx + Math.sin(yaw) * sx) * speed);
			}
		}
		return best;
	}

	private static double horizontalLengthSquared(Vector3d vector) {
		return vector.field_72450_a * vector.field_72450_a + vector.field_72449_c * vector.field_72449_c;
	}

	/**
	 * Ends lightning mode with cooldown unless the mode being allowed is lightning mode itself.
	 * endLightningMode returns early when nothing is active.
	 */
	public static void forceEndLightningModeUnless(ServerPlayerEntity player, String allowedRequirementId) {
		if (player != null && !"kage_lightning_chakra_mode".equals(allowedRequirementId))
			endLightningMode(player, true);
	}

	/**
	 * Unlike the toggle, this ends the mode only when it is active and still unlocked, and reports
	 * whether it did.
	 */
	public static boolean endActiveLightningMode(ServerPlayerEntity player) {
		if (!isLightningChakraModeActive(player))
			return false;
		endLightningMode(player, true);
		return true;
	}

	public static double getDodgeChance(ServerPlayerEntity player) {
		return isLightningChakraModeActive(player) ? LIGHTNING_CHAKRA_MODE_DODGE_CHANCE : 0.0;
	}

	/**
	 * Non-server players get a neutral 1.0. Server players take the value from the Will of Fire
	 * snapshot.
	 */
	public static double getChakraRegenMultiplier(PlayerEntity player) {
		if (!(player instanceof ServerPlayerEntity))
			return 1.0;
		return WillOfFirePassiveSystem.getSnapshot((ServerPlayerEntity) player).getChakraRegenMultiplier();
	}

	/**
	 * Heart of the Desert gives a 15% multiplier. usesDesertSandPalette keys off this same result.
	 */
	public static float getMagnetHealthDamageMultiplier(LivingEntity owner) {
		return owner instanceof ServerPlayerEntity && isUnlocked((ServerPlayerEntity) owner, "kage_heart_of_the_desert") ? 1.15F : 1.0F;
	}

	public static boolean usesDesertSandPalette(LivingEntity owner) {
		return getMagnetHealthDamageMultiplier(owner) > 1.0F;
	}

	/**
	 * Refreshes the end time and overwrites the owner, so the last caller owns the slow. A tick
	 * count below 1 is raised to 1. The modifier is applied at once instead of on the next living
	 * update.
	 */
	public static void applyBoulderAttackSlow(LivingEntity owner, LivingEntity target, int ticks) {
		if (owner == null || target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K)
			return;
		target.getPersistentData().func_74772_a(BOULDER_END, target.field_70170_p.func_82737_E() + Math.max(1, ticks));
		target.getPersistentData().func_186854_a(BOULDER_OWNER, owner.func_110124_au());
		reconcileBoulderAttackSlow(target);
	}

	/**
	 * The movement bonus is the larger of King (0.15) and lightning (0.45), not their sum. With
	 * both, speed is scaled by 1.45. An amount of 0 makes replaceModifier only remove the old
	 * modifier.
	 */
	public static void reconcileAttributes(ServerPlayerEntity player) {
		if (player == null)
			return;
		double move = 0;
		if (isUnlocked(player, "kage_king_of_the_sky"))
			move = KING_OF_THE_SKY_MOVEMENT_SPEED_BONUS;
		if (isLightningChakraModeActive(player))
			move = Math.max(move, LIGHTNING_CHAKRA_MODE_MOVEMENT_SPEED_BONUS);
		replaceModifier(player, Attributes.field_233821_d_, MOVE_ID, "Kage movement", move);
		replaceModifier(player, Attributes.field_233825_h_, ATTACK_ID, "Lightning Chakra attack speed", isLightningChakraModeActive(player) ? 0.10 : 0.0);
	}

	/**
	 * Clears one clan's running state without cooldowns. Attributes are reconciled last so the
	 * removed modes drop their bonuses.
	 */
	public static void cancelClanState(ServerPlayerEntity player, KageClanId clan) {
		if (player == null || clan == null)
			return;
		if (clan == KageClanId.HOKAGE)
			ChidoriJutsuCastHelper.forceEndChidori(player);
		if (clan == KageClanId.KAZEKAGE)
			endDesertSuspension(player, false);
		if (clan == KageClanId.MIZUKAGE)
			endWaterMirror(player, false);
		if (clan == KageClanId.RAIKAGE)
			endLightningMode(player, false);
		if (clan == KageClanId.TSUCHIKAGE)
			clearBoulderEffectsFrom(player);
		reconcileAttributes(player);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		rememberHorizontalMomentum(player);
		if (player.func_233570_aj_())
			LAST_GROUND_TICKS.put(player.func_110124_au(), player.field_70170_p.func_82737_E());
		tickDesert(player);
		tickLightningMode(player);
		tickWaterMirror(player);
		ensureVisualControllers(player);
		// Attributes are rebuilt every 20 ticks to follow unlock changes made elsewhere.
		if (player.field_70173_aa % 20 == 0)
			reconcileAttributes(player);
		if (player.field_70173_aa % 20 == 0 && WillOfFirePassiveSystem.getSnapshot(player).isAffected()
				&& player.field_70170_p instanceof ServerWorld)
			spawnWillOfFireParticles(player);
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity target = event.getEntityLiving();
		if (target == null || target.field_70170_p.field_72995_K)
			return;
		reconcileBoulderAttackSlow(target);
		tickNpcLightningMode(target);
	}

	/**
	 * Lowest priority lets this run after other handlers, so it sees their cancellations and
	 * scales their final amount.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event.isCanceled() || event.getAmount() <= 0 || event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		LivingEntity victim = event.getEntityLiving();
		DamageSource source = event.getSource();
		if (victim instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) victim;
			if (wouldNullifyIncomingDamage(player, source)) {
				event.setCanceled(true);
				return;
			}
			// Soul removal damage is left unscaled.
			if (ElementalJutsuDamage.isSoulRemoval(source))
				return;
			float multiplier = 1.0F;
			// Example: 10 damage from another player with kage access becomes 8.7, then the Will
			// of Fire multiplier is applied.
			if (isUnlocked(player, "kage_the_fence_sitter") && isDamageFromOtherKage(player, source))
				multiplier *= 0.87F;
			multiplier *= (float) WillOfFirePassiveSystem.getSnapshot(player).getDamageMultiplier();
			event.setAmount(event.getAmount() * multiplier);
		}
	}

	/**
	 * King of the Sky ignores lightning jutsu damage, except the purple lightning cutter.
	 */
	public static boolean wouldNullifyIncomingDamage(ServerPlayerEntity player, DamageSource source) {
		return player != null && source != null && isUnlocked(player, "kage_king_of_the_sky") && ElementalJutsuDamage.isLightningJutsuDamageType(source.func_76355_l())
				&& !"iceeramen_purple_lightning_cutter".equals(source.func_76355_l());
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (!(event.getEntityLiving() instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity dead = (ServerPlayerEntity) event.getEntityLiving();
		triggerBloodEmperor(dead);
		invalidateWillOfFire(dead);
		cleanup(dead, false);
		clearMovementState(dead);
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			invalidateWillOfFire(player);
			KageClanAccessService.reconcile(player, false);
		}
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			cleanup(player, false);
			clearMovementState(player);
			invalidateWillOfFire(player);
			KageClanAccessService.reconcile(player, false);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			invalidateWillOfFire(player);
			cleanup(player, false);
			clearMovementState(player);
		}
	}

	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			cleanup(player, true);
			clearMovementState(player);
			invalidateWillOfFire(player);
			KageClanAccessService.reconcile(player, false);
		}
	}

	/**
	 * Ends the flight with cooldown if the unlock is lost, time has run out or upkeep fails. The
	 * checks short-circuit, so chakra is only spent once the first two pass.
	 */
	private static void tickDesert(ServerPlayerEntity player) {
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		if (!data.func_74767_n(DESERT_ACTIVE))
			return;
		long now = player.field_70170_p.func_82737_E();
		if (!isUnlocked(player, "kage_desert_suspension") || now >= data.func_74763_f(DESERT_END)
				|| !JutsuCombatService.spendRawChakraThrottled(player, DESERT_SUSPENSION_UPKEEP_PER_TICK, "desert suspension upkeep")) {
			endDesertSuspension(player, true);
			return;
		}
		// Gravity and fall distance are re-applied every tick, keeping the hover in force even if
		// something else changed them.
		player.func_189654_d(true);
		player.field_70143_R = 0;
		DesertInputState state = DESERT_INPUTS.get(player.func_110124_au());
		// Input counts only if it arrived within 7 ticks. Otherwise all inputs read as zero and
		// the motion eases toward a standstill hover.
		boolean fresh = state != null && state.lastInputTick != Long.MIN_VALUE && now - state.lastInputTick <= DESERT_INPUT_TIMEOUT_TICKS;
		float forward = fresh ? state.forward : 0.0F;
		float strafe = fresh ? state.strafe : 0.0F;
		boolean ascend = fresh && state.ascend;
		boolean descend = fresh && state.descend;
		// The map is only in memory while the flag is stored in build data, so an active flag can
		// outlive its map entry. A new entry is then seeded from current motion.
		if (state == null) {
			state = new DesertInputState();
			state.flightMotion = player.func_213322_ci();
			DESERT_INPUTS.put(player.func_110124_au(), state);
		} else if (state.flightMotion == null) {
			state.flightMotion = player.func_213322_ci();
		}
		// The blended motion is kept in the state and fed back next tick, so acceleration builds
		// over several ticks instead of reading back the player's velocity.
		state.flightMotion = calculateDesertMotion(state.flightMotion, player.field_70177_z, forward, strafe, ascend, descend);
		player.func_213317_d(state.flightMotion);
		if (state != null)
			state.lastAppliedSequence = state.lastSequence;
	}

	private static void tickLightningMode(ServerPlayerEntity player) {
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		if (!data.func_74767_n(LIGHTNING_ACTIVE))
			return;
		// Losing the unlock ends the mode with cooldown. Upkeep is charged through the mode-upkeep
		// service, and the player is messaged when it reports failure.
		if (!isUnlocked(player, "kage_lightning_chakra_mode")) {
			endLightningMode(player, true);
			return;
		}
		if (!JutsuCombatService.spendModeUpkeepThrottled(player, LIGHTNING_CHAKRA_MODE_UPKEEP_PER_TICK, "lightning chakra mode upkeep"))
			ShinobiUnlockService.message(player, "Lightning Chakra Mode ended: not enough chakra for upkeep.");
	}

	private static void tickWaterMirror(ServerPlayerEntity player) {
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		if (!data.func_74767_n(MIRROR_ACTIVE))
			return;
		// Ends with cooldown on a lost unlock, passed end time or spent capacity. Projectile
		// handling runs only while the mirror is still valid.
		if (!isUnlocked(player, "kage_water_mirror") || player.field_70170_p.func_82737_E() >= data.func_74763_f(MIRROR_END) || data.func_74760_g(MIRROR_CAPACITY) <= 0) {
			endWaterMirror(player, true);
			return;
		}
		WaterMirrorInteractionService.tickProjectiles(player);
	}

	/**
	 * The active-flag guard makes repeated calls harmless. The slot is read before the keys are
	 * removed so the cooldown can be given to the right slot.
	 */
	private static void endDesertSuspension(ServerPlayerEntity player, boolean cooldown) {
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		if (!data.func_74767_n(DESERT_ACTIVE))
			return;
		int slot = data.func_74762_e(DESERT_SLOT);
		data.func_82580_o(DESERT_ACTIVE);
		data.func_82580_o(DESERT_SLOT);
		data.func_82580_o(DESERT_END);
		DESERT_INPUTS.remove(player.func_110124_au());
		player.func_189654_d(false);
		player.field_70143_R = 0;
		if (cooldown)
			JutsuCombatService.finishModernChannel(player, "kage_desert_suspension", slot, 1000);
	}

	private static void endLightningMode(ServerPlayerEntity player, boolean cooldown) {
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		if (!data.func_74767_n(LIGHTNING_ACTIVE))
			return;
		int slot = data.func_74762_e(LIGHTNING_SLOT);
		data.func_82580_o(LIGHTNING_ACTIVE);
		data.func_82580_o(LIGHTNING_SLOT);
		// Attributes and the modifier summary are refreshed after the flag is cleared, so the
		// lightning bonuses drop at once.
		reconcileAttributes(player);
		StatusController.syncCombatModifierSummary(player);
		if (cooldown)
			JutsuCombatService.finishModernChannel(player, "kage_lightning_chakra_mode", slot, 4800);
	}

	private static void endWaterMirror(ServerPlayerEntity player, boolean cooldown) {
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		if (!data.func_74767_n(MIRROR_ACTIVE))
			return;
		int slot = data.func_74762_e(MIRROR_SLOT);
		data.func_82580_o(MIRROR_ACTIVE);
		data.func_82580_o(MIRROR_SLOT);
		data.func_82580_o(MIRROR_END);
		data.func_82580_o(MIRROR_CAPACITY);
		if (cooldown)
			JutsuCombatService.finishModernChannel(player, "kage_water_mirror", slot, 1200);
	}

	/**
	 * Called every player tick. A controller is requested only for kinds whose flag is set.
	 */
	private static void ensureVisualControllers(ServerPlayerEntity player) {
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		boolean lightningMode = data.func_74767_n(LIGHTNING_ACTIVE);
		ensureVisualController(player, KageClanVisualEntities.Kind.DESERT_PLATFORM, data.func_74767_n(DESERT_ACTIVE));
		ensureVisualController(player, KageClanVisualEntities.Kind.WATER_MIRROR, data.func_74767_n(MIRROR_ACTIVE));
		ensureVisualController(player, KageClanVisualEntities.Kind.LIGHTNING_AURA, lightningMode);
		ensureVisualController(player, KageClanVisualEntities.Kind.KING_LIGHTNING_ARCS, !lightningMode && isUnlocked(player, "kage_king_of_the_sky"));
	}

	/**
	 * Only spawns: it looks for a controller of this kind owned by this entity within 4 blocks of
	 * its box and adds one if none is found. It never removes one.
	 */
	private static void ensureVisualController(LivingEntity player, KageClanVisualEntities.Kind kind, boolean active) {
		if (!(player.field_70170_p instanceof ServerWorld))
			return;
		if (!active)
			return;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		AxisAlignedBB area = player.func_174813_aQ().func_186662_g(4.0);
		List<KageClanVisualEntities.VisualControllerEntity> existing = world.func_175647_a(KageClanVisualEntities.VisualControllerEntity.class, area,
				controller -> controller.getKind() == kind && controller.isOwnedBy(player));
		if (existing.isEmpty()) {
			KageClanVisualEntities.VisualControllerEntity controller = new KageClanVisualEntities.VisualControllerEntity(KageClanVisualEntities.VISUAL_CONTROLLER, world);
			controller.configure(player, kind);
			world.func_217376_c(controller);
		}
	}

	/**
	 * Ends all three modes, with or without cooldown as asked, then strips both player modifiers
	 * directly. This leaves no bonus even while a King unlock is held, until the next reconcile.
	 */
	private static void cleanup(ServerPlayerEntity player, boolean cooldown) {
		endDesertSuspension(player, cooldown);
		endWaterMirror(player, cooldown);
		endLightningMode(player, cooldown);
		removeModifier(player, Attributes.field_233821_d_, MOVE_ID);
		removeModifier(player, Attributes.field_233825_h_, ATTACK_ID);
	}

	private static void clearMovementState(ServerPlayerEntity player) {
		if (player == null)
			return;
		UUID id = player.func_110124_au();
		DESERT_INPUTS.remove(id);
		LAST_GROUND_TICKS.remove(id);
		LAST_KING_JUMP_TICKS.remove(id);
		LAST_PLAYER_POSITIONS.remove(id);
		LAST_HORIZONTAL_MOMENTUM.remove(id);
		LAST_HORIZONTAL_MOMENTUM_TICKS.remove(id);
	}

	/**
	 * The whole server world's Will of Fire data is invalidated, not just this player's.
	 */
	private static void invalidateWillOfFire(ServerPlayerEntity player) {
		if (player != null && player.field_70170_p instanceof ServerWorld)
			WillOfFirePassiveSystem.invalidate((ServerWorld) player.field_70170_p);
	}

	/**
	 * Counts only a server player who is the responsible entity of the source, is not the victim
	 * and has access to any clan.
	 */
	private static boolean isDamageFromOtherKage(ServerPlayerEntity victim, DamageSource source) {
		Entity attacker = source == null ? null : source.func_76346_g();
		return attacker instanceof ServerPlayerEntity && attacker != victim && KageClanAccessService.hasAnyAccess((ServerPlayerEntity) attacker);
	}

	/**
	 * For each nearby player with the unlock who is not an arena opponent of the dead player, a
	 * death heals 5% of max health and restores 20% of max chakra.
	 */
	private static void triggerBloodEmperor(ServerPlayerEntity dead) {
		if (!(dead.field_70170_p instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) dead.field_70170_p;
		boolean mist = KageClanAccessService.isVillageMember(dead, "Mist");
		for (ServerPlayerEntity candidate : world.func_217369_A()) {
			// A squared distance of 100 means only players within 10 blocks qualify.
			if (candidate == dead || candidate.func_70068_e(dead) > 100)
				continue;
			if (!isUnlocked(candidate, "kage_blood_emperor") || ShinobiPvpArenaSystem.areOpponents(candidate, dead))
				continue;
			boolean ally = candidate.func_184191_r(dead) || ShinobiPartyManager.areInSameParty(candidate, dead);
			// A dead Mist member triggers the effect for any qualifying nearby player. Otherwise
			// the candidate must share a team or party with the dead player.
			if (!mist && !ally)
				continue;
			CompoundNBT data = ShinobiBuildSystem.getData(candidate);
			long now = world.func_82737_E();
			// Each candidate has its own 200-tick cooldown, so a second death within that window
			// gives that candidate nothing.
			if (data.func_74763_f(BLOOD_COOLDOWN) > now)
				continue;
			data.func_74772_a(BLOOD_COOLDOWN, now + 200L);
			candidate.func_70691_i(candidate.func_110138_aP() * 0.05F);
			JutsuCombatService.restorePlayerRawChakra(candidate, ShinobiBuildSystem.getMaxChakra(candidate) * 0.20, "blood emperor");
		}
	}

	private static void reconcileBoulderAttackSlow(LivingEntity target) {
		long end = target.getPersistentData().func_74763_f(BOULDER_END);
		boolean active = end > target.field_70170_p.func_82737_E();
		// −0.25 as MULTIPLY_TOTAL scales attack speed by 0.75. An inactive slow passes 0, which
		// only removes the modifier.
		replaceModifier(target, Attributes.field_233825_h_, BOULDER_ATTACK_ID, "Boulder attack slow", active ? -0.25 : 0.0);
		if (active && target.field_70173_aa % 4 == 0 && target.field_70170_p instanceof ServerWorld)
			spawnBoulderAmbientParticles((ServerWorld) target.field_70170_p, target);
		// The keys are dropped once expired, so later calls read 0 and the modifier stays off.
		if (end <= target.field_70170_p.func_82737_E())
			target.getPersistentData().func_82580_o(BOULDER_END);
		if (end <= target.field_70170_p.func_82737_E())
			target.getPersistentData().func_82580_o(BOULDER_OWNER);
	}

	/**
	 * Stores this tick's position and, unless suspension is active, the horizontal displacement
	 * since last tick. This gives observed momentum even when the velocity field no longer shows
	 * it.
	 */
	private static void rememberHorizontalMomentum(ServerPlayerEntity player) {
		UUID id = player.func_110124_au();
		Vector3d position = player.func_213303_ch();
		Vector3d previous = LAST_PLAYER_POSITIONS.put(id, position);
		if (previous == null || isDesertSuspensionActive(player))
			return;
		double dx = position.field_72450_a - previous.field_72450_a, dz = position.field_72449_c - previous.field_72449_c;
		double lengthSquared = dx * dx + dz * dz;
		// Implausibly large per-tick displacements, such as teleports, are not recorded as momentum.
		if (Double.isFinite(lengthSquared) && lengthSquared > 0.000001 && lengthSquared <= 16.0) {
			// A squared length of 16 limits recorded displacement to 4 blocks per tick.
			LAST_HORIZONTAL_MOMENTUM.put(id, new Vector3d(dx, 0.0, dz));
			LAST_HORIZONTAL_MOMENTUM_TICKS.put(id, player.field_70170_p.func_82737_E());
		}
	}

	private static void spawnBoulderAmbientParticles(ServerWorld world, LivingEntity target) {
		// The block below the entity tints the dust. Air falls back to a fixed block state so the
		// particles always have a texture.
		BlockState ground = world.func_180495_p(target.func_233580_cy_().func_177977_b());
		if (ground.isAir(world, target.func_233580_cy_().func_177977_b()))
			ground = Blocks.field_150346_d.func_176223_P();
		world.func_195598_a(new BlockParticleData(ParticleTypes.field_197611_d, ground), target.func_226277_ct_(),
				target.func_226278_cu_() + target.func_213302_cg() * 0.45, target.func_226281_cx_(), 4,
				Math.max(0.18, target.func_213311_cf() * 0.52),
				Math.max(0.25, target.func_213302_cg() * 0.36),
				Math.max(0.18, target.func_213311_cf() * 0.52), 0.025);
	}

	/**
	 * Scans every entity in the world. It clears this owner's movement-slow source on each one and
	 * removes the attack-speed slow only where this owner is recorded, leaving other owners' slows
	 * alone.
	 */
	private static void clearBoulderEffectsFrom(ServerPlayerEntity owner) {
		if (!(owner.field_70170_p instanceof ServerWorld))
			return;
		UUID ownerId = owner.func_110124_au();
		String source = "kage_boulder:" + ownerId;
		((ServerWorld) owner.field_70170_p).getEntities().filter(entity -> entity instanceof LivingEntity).map(entity -> (LivingEntity) entity).forEach(target -> {
			MovementSlowCoordinator.clearSource(target, source);
			CompoundNBT data = target.getPersistentData();
			if (data.func_186855_b(BOULDER_OWNER) && ownerId.equals(data.func_186857_a(BOULDER_OWNER))) {
				data.func_82580_o(BOULDER_END);
				data.func_82580_o(BOULDER_OWNER);
				reconcileBoulderAttackSlow(target);
			}
		});
	}

	/**
	 * Eight particles with random tints are spread within 0.38 blocks horizontally and over the
	 * player's height. A count of 0 makes the three offset values and speed travel as the
	 * particle's parameters, here a colour.
	 */
	private static void spawnWillOfFireParticles(ServerPlayerEntity player) {
		ServerWorld world = (ServerWorld) player.field_70170_p;
		Random random = player.func_70681_au();
		for (int index = 0; index < 8; index++) {
			float red = random.nextFloat(), green = random.nextFloat(), blue = random.nextFloat();
			double x = player.func_226277_ct_() + (random.nextDouble() - 0.5) * 0.76;
			double y = player.func_226278_cu_() + random.nextDouble() * player.func_213302_cg();
			double z = player.func_226281_cx_() + (random.nextDouble() - 0.5) * 0.76;
			world.func_195598_a(ChakraChargeSmokeParticle.particle, x, y, z, 0, ChakraChargeSmokeParticle.auraTintPayloadRed(red), green, blue, 1.0);
		}
	}

	/**
	 * Removes any modifier with this id and then adds the new one, so the amount is set, never
	 * added twice. Amounts within 1e-8 of zero leave the attribute unmodified. Entities lacking
	 * the attribute are skipped.
	 */
	private static void replaceModifier(LivingEntity entity, Attribute attribute, UUID id, String name, double amount) {
		ModifiableAttributeInstance instance = entity.func_110148_a(attribute);
		if (instance == null)
			return;
		if (instance.func_111127_a(id) != null)
			instance.func_188479_b(id);
		if (Math.abs(amount) > 0.00000001)
			instance.func_233767_b_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
	}

	private static void removeModifier(LivingEntity entity, Attribute attribute, UUID id) {
		ModifiableAttributeInstance instance = entity.func_110148_a(attribute);
		if (instance != null && instance.func_111127_a(id) != null)
			instance.func_188479_b(id);
	}

	/**
	 * Per-player desert input, its freshness tick, packet sequence tracking and the flight
	 * velocity carried between ticks.
	 */
	private static final class DesertInputState {
		private float forward, strafe;
		private boolean ascend, descend;
		private long lastInputTick = Long.MIN_VALUE;
		private int lastSequence, lastAppliedSequence;
		private Vector3d flightMotion;

		/**
		 * Accepts only increasing positive sequences. A wrap is allowed when the last sequence is
		 * above 999999000 and the new one is below 1000. Example: last 999999500 accepts 5, but
		 * last 10 rejects 10 and 7.
		 */
		private boolean acceptSequence(int sequence) {
			if (sequence <= 0)
				return false;
			if (sequence <= lastSequence && (lastSequence <= 999999000 || sequence >= 1000))
				return false;
			lastSequence = sequence;
			return true;
		}
	}
}
