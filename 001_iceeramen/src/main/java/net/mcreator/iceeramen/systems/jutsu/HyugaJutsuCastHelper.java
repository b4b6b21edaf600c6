/*
 * Runs the Byakugan eye and two techniques tied to it, on the server only: a toggle with per-tick
 * chakra upkeep and periodic vision snapshots, a Gentle Fist chain that raises melee damage and
 * then drains chakra and roots the target after enough hits on one target, and an Air Palm stance
 * that, once paid for, turns attacks into cone-shaped blasts. Per-player state lives in two static
 * maps keyed by UUID. Forge event handlers drive ticking, hits, attacks, deaths, logouts and
 * dimension changes. A stance must be armed through castAirPalm before tryFireAirPalmStance does
 * anything. Ending a stance normally applies the registered cooldown through
 * JutsuCombatService.finishModernChannel.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class HyugaJutsuCastHelper {
	/**
	 * Id passed to DojutsuStateSystem to turn the eye on and off, and checked by
	 * JutsuRequirementHelper.canUse before activation.
	 */
	public static final String BYAKUGAN_REQUIREMENT_ID = "byakugan";
	/**
	 * Second cast id that requireByakuganContext accepts alongside BYAKUGAN_REQUIREMENT_ID.
	 */
	public static final String BYAKUGAN_ACTIVATE_REQUIREMENT_ID = "hyuga_byakugan_activate";
	public static final String AIR_PALM_REQUIREMENT_ID = "hyuga_air_palm";
	public static final double BYAKUGAN_ACTIVATION_COST = 0.0D;
	public static final int BYAKUGAN_COOLDOWN_TICKS = 80;
	/**
	 * Chakra removed every server tick while the eye is active, so 20 ticks cost 7 chakra.
	 */
	public static final double BYAKUGAN_UPKEEP_PER_TICK = 0.35D;
	/**
	 * Expansion applied to the player's own box when gathering vision candidates, so the search
	 * spans this distance on each side of the player.
	 */
	public static final double BYAKUGAN_VISION_RANGE = 64.0D;
	/**
	 * Cap on records per snapshot, applied after sorting, so candidates later in the sort order
	 * are the ones dropped.
	 */
	public static final int BYAKUGAN_VISION_MAX_TARGETS = 32;
	public static final int BYAKUGAN_VISION_SYNC_INTERVAL_TICKS = 5;
	/**
	 * Factor applied to the hurt amount, so a 5.0 hit becomes 6.0.
	 */
	public static final double GENTLE_FIST_DAMAGE_MULTIPLIER = 1.2D;
	public static final int GENTLE_FIST_REQUIRED_HITS = 5;
	/**
	 * A chain restarts when more than this many ticks pass between hits; a gap of exactly 120
	 * still continues the chain.
	 */
	public static final int GENTLE_FIST_WINDOW_TICKS = 120;
	public static final double GENTLE_FIST_CHAKRA_DRAIN = 40.0D;
	public static final int GENTLE_FIST_STUN_TICKS = 20;
	public static final double BYAKUGAN_UNARMED_M1_DAMAGE_BONUS = 0.3D;
	public static final double AIR_PALM_COST = 85.0D;
	public static final int AIR_PALM_COOLDOWN_TICKS = 50;
	public static final double AIR_PALM_RANGE = 12.0D;
	public static final float AIR_PALM_DAMAGE = 20.0F;
	public static final double AIR_PALM_START_RADIUS = 0.55D;
	/**
	 * The blast radius grows from the start radius to this one along the beam through smoothstep,
	 * so at the midpoint it is 0.55 + 1.3 × 0.5 = 1.2 before the target-width term.
	 */
	public static final double AIR_PALM_END_RADIUS = 1.85D;
	public static final double AIR_PALM_KNOCKBACK = 1.35D;
	public static final int AIR_PALM_STANCE_SHOTS = 4;
	/**
	 * A stance expires this many ticks after arming, whether or not all AIR_PALM_STANCE_SHOTS were
	 * fired.
	 */
	public static final int AIR_PALM_STANCE_TICKS = 160;
	/**
	 * Current Gentle Fist chain for each attacker UUID; each chain tracks a single target.
	 */
	private static final Map<UUID, GentleFistChain> CHAINS = new HashMap<>();
	/**
	 * Armed Air Palm stances by player UUID; an entry here makes castAirPalm skip charging chakra
	 * again.
	 */
	private static final Map<UUID, AirPalmStance> AIR_PALM_STANCES = new HashMap<>();

	private HyugaJutsuCastHelper() {
	}

	/**
	 * Checks that the cast id is a Byakugan id, then toggles using the requirement's chakra cost
	 * as the activation cost.
	 */
	public static boolean toggleByakugan(JutsuCastContext context) {
		JutsuCastContext castContext = requireByakuganContext(context);
		return toggleByakugan(castContext.getPlayer(), castContext.getSlot(), castContext.getRequirement().getChakraCost());
	}

	/**
	 * Re-casting while a stance entry exists spends no chakra and only resends shots and ticks
	 * left. If that entry turns out expired, getActiveAirPalmStance finishes it with cooldown and
	 * this still returns true without arming a new one.
	 */
	public static boolean castAirPalm(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Hyuga Air Palm cast", AIR_PALM_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (AIR_PALM_STANCES.containsKey(player.func_110124_au())) {
			AirPalmStance current = getActiveAirPalmStance(player);
			if (current != null) {
				HyugaAirPalmInputNetwork.syncStance(player, current.shotsRemaining, getAirPalmTicksRemaining(player, current));
			}
			return true;
		}
		// Chakra is taken first; on failure nothing is replaced or armed. Only then are other hand
		// techniques replaced and the stance stored.
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			player.func_146105_b(new StringTextComponent("Not enough chakra."), false);
			return false;
		}
		ExclusiveHandTechniqueCoordinator.replaceFor(player, AIR_PALM_REQUIREMENT_ID);
		armAirPalmStance(player, castContext.getSlot(), castContext.getRequirement().getId());
		return true;
	}

	public static boolean hasAirPalmStance(ServerPlayerEntity player) {
		return getActiveAirPalmStance(player) != null;
	}


	/**
	 * True only for a player with the eye active whose main-hand stack passes isSwordFreeMainHand,
	 * so an empty hand qualifies.
	 */
	public static boolean hasByakuganUnarmedM1Bonus(Entity entity) {
		if (!(entity instanceof PlayerEntity) || !DojutsuStateSystem.isByakuganActive(entity)) {
			return false;
		}
		return isSwordFreeMainHand(((PlayerEntity) entity).func_184614_ca());
	}

	/**
	 * A null stack, a stack the empty check flags, or any item that is not a SwordItem counts as
	 * sword-free.
	 */
	static boolean isSwordFreeMainHand(ItemStack stack) {
		return stack == null || stack.func_190926_b() || !(stack.func_77973_b() instanceof SwordItem);
	}

	/**
	 * Fires one stance shot. Returns false off the server, without a live stance, or on a second
	 * call in the same world tick. With four shots, three calls leave one, and the fourth drops it
	 * to zero and ends the stance with cooldown.
	 */
	public static boolean tryFireAirPalmStance(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			return false;
		}
		AirPalmStance stance = getActiveAirPalmStance(player);
		if (stance == null) {
			return false;
		}
		long now = player.field_70170_p.func_82737_E();
		// Limits shots to one per world tick, so two calls in the same tick spend only one shot.
		if (stance.lastShotTick == now) {
			return false;
		}
		stance.lastShotTick = now;
		stance.shotsRemaining--;
		performAirPalmShot(player, stance.slot, stance.requirementId, true);
		// The last shot ends the stance and applies the cooldown; otherwise the client gets the
		// new shot count and time left.
		if (stance.shotsRemaining <= 0) {
			finishAirPalmStance(player, stance, true);
		} else {
			HyugaAirPalmInputNetwork.syncStance(player, stance.shotsRemaining, getAirPalmTicksRemaining(player, stance));
		}
		return true;
	}

	/**
	 * Reads the map directly rather than through getActiveAirPalmStance, so an expired entry is
	 * still finished, and with cooldown, exactly once.
	 */
	public static void stopAirPalmStance(ServerPlayerEntity player) {
		if (player == null) {
			return;
		}
		AirPalmStance stance = AIR_PALM_STANCES.get(player.func_110124_au());
		if (stance != null) {
			finishAirPalmStance(player, stance, true);
		}
	}

	/**
	 * Drops the stance and resets the client display without applying a cooldown; used on death,
	 * logout and dimension change.
	 */
	private static void clearAirPalmStance(ServerPlayerEntity player) {
		if (player == null) {
			return;
		}
		AirPalmStance stance = AIR_PALM_STANCES.remove(player.func_110124_au());
		if (stance != null) {
			HyugaAirPalmInputNetwork.syncStance(player, 0, 0);
		}
	}

	public static void clearGentleFistChain(ServerPlayerEntity player) {
		if (player != null) {
			CHAINS.remove(player.func_110124_au());
		}
	}

	/**
	 * Runs only at the END phase of server-side player ticks.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity) || event.player.field_70170_p == null
				|| event.player.field_70170_p.field_72995_K) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		// The stance is ticked before the eye check, so it expires even while the Byakugan is off.
		tickAirPalmStance(player);
		if (!DojutsuStateSystem.isByakuganActive(player)) {
			return;
		}
		JutsuCombatService.drainPlayerMoveChakraAmount(player, BYAKUGAN_UPKEEP_PER_TICK, "byakugan upkeep", false);
		double nextChakra = JutsuCombatService.getRawChakra(player, "byakugan upkeep");
		// Syncs every 10 ticks, and at once when chakra runs out, so the client sees zero before
		// the eye is turned off.
		if (player.field_70173_aa % 10 == 0 || nextChakra <= 0.0D) {
			JutsuCombatService.syncRawChakra(player, "byakugan upkeep sync");
		}
		if (nextChakra <= 0.0D) {
			DojutsuStateSystem.deactivateDojutsu(player, BYAKUGAN_REQUIREMENT_ID, true);
			return;
		}
		// Snapshots go out every 5 player ticks, and only while the eye survives the upkeep check
		// above.
		if (player.field_70173_aa % 5 == 0) {
			ByakuganVisionNetwork.sendSnapshot(player, collectVisionTargets(player));
		}
	}

	/**
	 * Registered at LOW priority, so it sees the amount after normal-priority handlers. Canceled
	 * events and non-positive amounts are skipped.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K
				|| event.isCanceled() || event.getAmount() <= 0.0F) {
			return;
		}
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
		ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
		// Continues only for melee hits that ShinobiMeleeHitContext attributes to a server player
		// and that can be claimed under this key; the claim is made before the eye and target
		// checks.
		if (attacker == null || !melee.claim("hyuga_gentle_fist")) {
			return;
		}

		LivingEntity target = event.getEntityLiving();
		if (!DojutsuStateSystem.isByakuganActive(attacker) || !isValidCombatTarget(attacker, target)) {
			return;
		}

		// Every qualifying hit both gets the damage boost and counts toward the chain.
		event.setAmount((float) (event.getAmount() * GENTLE_FIST_DAMAGE_MULTIPLIER));
		recordGentleFistHit(attacker, target);
	}


	/**
	 * At HIGHEST priority, any attack by a player holding a stance is canceled, even when
	 * tryFireAirPalmStance refuses a same-tick repeat.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttackEntity(net.minecraftforge.event.entity.player.AttackEntityEvent event) {
		if (event != null && event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			if (!hasAirPalmStance(player)) {
				return;
			}
			event.setCanceled(true);
			tryFireAirPalmStance(player);
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() != null) {
			UUID deadId = event.getEntityLiving().func_110124_au();
			// Removes every chain whose target is the dead entity, from any attacker.
			CHAINS.entrySet().removeIf(entry -> deadId.equals(entry.getValue().targetId));
		}
		// A dead player also loses their own chain and stance, with no cooldown applied.
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			CHAINS.remove(event.getEntityLiving().func_110124_au());
			clearAirPalmStance((ServerPlayerEntity) event.getEntityLiving());
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			CHAINS.remove(event.getPlayer().func_110124_au());
			clearAirPalmStance((ServerPlayerEntity) event.getPlayer());
			// Logout also clears the stored input sequence, which a dimension change leaves alone.
			HyugaAirPalmInputNetwork.clearInputSequence((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			CHAINS.remove(event.getPlayer().func_110124_au());
			clearAirPalmStance((ServerPlayerEntity) event.getPlayer());
		}
	}

	/**
	 * When the eye is active this turns it off at no cost and returns true. Otherwise it checks
	 * usability and spends chakra before any state changes, so a refusal leaves everything as it
	 * was.
	 */
	private static boolean toggleByakugan(ServerPlayerEntity player, int slot, double activationCost) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			return false;
		}

		if (DojutsuStateSystem.isByakuganActive(player)) {
			DojutsuStateSystem.deactivateDojutsu(player, BYAKUGAN_REQUIREMENT_ID, true);
			return true;
		}

		if (!JutsuRequirementHelper.canUse(player, BYAKUGAN_REQUIREMENT_ID, true)) {
			return false;
		}

		if (!JutsuCombatService.spendModernChakra(player, activationCost)) {
			player.func_146105_b(new StringTextComponent("Not enough chakra."), false);
			return false;
		}

		// Other dojutsu are turned off before activating, so only the Byakugan is active
		// afterward.
		DojutsuStateSystem.deactivateAllDojutsuExcept(player, BYAKUGAN_REQUIREMENT_ID, true);
		DojutsuStateSystem.activateDojutsu(player, BYAKUGAN_REQUIREMENT_ID);
		// Clearing the chain makes hits after a fresh activation count from one.
		clearGentleFistChain(player);
		// Sends a snapshot at once instead of waiting for the next 5-tick slot in onPlayerTick.
		ByakuganVisionNetwork.sendSnapshot(player, collectVisionTargets(player));
		IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
		JutsuSoundHelper.playByakuganEquip(player);
		return true;
	}

	/**
	 * Throws rather than returning when the player is not a server player. Expiry is the world
	 * tick plus AIR_PALM_STANCE_TICKS, so a stance armed at tick 1000 expires at 1160. The
	 * AirPalmStance constructor checks the id before anything is stored.
	 */
	private static void armAirPalmStance(ServerPlayerEntity player, int slot, String requirementId) {
		requireServerPlayer(player, "Air Palm stance");
		AirPalmStance stance = new AirPalmStance(slot, requirementId, player.field_70170_p.func_82737_E() + AIR_PALM_STANCE_TICKS);
		AIR_PALM_STANCES.put(player.func_110124_au(), stance);
		HyugaAirPalmInputNetwork.syncStance(player, stance.shotsRemaining, AIR_PALM_STANCE_TICKS);
		IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
	}

	private static void tickAirPalmStance(ServerPlayerEntity player) {
		AirPalmStance stance = getActiveAirPalmStance(player);
		if (stance == null) {
			return;
		}
		// Same end conditions as getActiveAirPalmStance; an ended stance gets its cooldown here.
		if (player.field_70170_p.func_82737_E() >= stance.expiresAtTick || !player.func_70089_S() || player.func_175149_v()) {
			finishAirPalmStance(player, stance, true);
			return;
		}
		// Refreshes the client's shots and time left every 10 player ticks.
		if (player.field_70173_aa % 10 == 0) {
			HyugaAirPalmInputNetwork.syncStance(player, stance.shotsRemaining, getAirPalmTicksRemaining(player, stance));
		}
	}

	/**
	 * Reading has a side effect: a stance with no shots left, past its expiry, or whose player
	 * fails the life or spectator checks is finished with cooldown and null is returned, so any
	 * caller can end a stance.
	 */
	private static AirPalmStance getActiveAirPalmStance(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null) {
			return null;
		}
		AirPalmStance stance = AIR_PALM_STANCES.get(player.func_110124_au());
		if (stance == null) {
			return null;
		}
		if (stance.shotsRemaining <= 0 || player.field_70170_p.func_82737_E() >= stance.expiresAtTick || !player.func_70089_S() || player.func_175149_v()) {
			finishAirPalmStance(player, stance, true);
			return null;
		}
		return stance;
	}

	private static int getAirPalmTicksRemaining(ServerPlayerEntity player, AirPalmStance stance) {
		if (player == null || player.field_70170_p == null || stance == null) {
			return 0;
		}
		// Clamped at zero; expiry 1160 at tick 1100 gives 60.
		return Math.max(0, (int) (stance.expiresAtTick - player.field_70170_p.func_82737_E()));
	}

	private static void finishAirPalmStance(ServerPlayerEntity player, AirPalmStance stance, boolean applyCooldown) {
		if (player == null || stance == null) {
			return;
		}
		// The entry is removed and the client reset before the id is checked, so if
		// requireRequirementId throws, the stance is already gone but no cooldown was applied.
		AIR_PALM_STANCES.remove(player.func_110124_au());
		HyugaAirPalmInputNetwork.syncStance(player, 0, 0);
		if (applyCooldown) {
			String requirementId = requireRequirementId(stance.requirementId, "Air Palm stance finish");
			JutsuCombatService.finishModernChannel(player, requirementId, stance.slot, requireCooldownTicks(requirementId, "Air Palm stance finish"));
		}
	}

	private static void performAirPalmShot(ServerPlayerEntity player, int slot, String requirementId, boolean spawnVisual) {
		// Normalizes the player's look vector, falling back to +Z when it is too short.
		Vector3d direction = safeNormalize(player.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d origin = getAirPalmOrigin(player, direction);
		Vector3d maxEnd = origin.func_178787_e(direction.func_186678_a(AIR_PALM_RANGE));
		// Traces blocks only, ignoring fluids, so the beam stops at the first solid collider; a
		// wall 5 blocks away gives a length near 5 instead of AIR_PALM_RANGE.
		BlockRayTraceResult blockResult = player.field_70170_p.func_217299_a(new RayTraceContext(origin, maxEnd, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
		Vector3d end = blockResult != null && blockResult.func_216346_c() != RayTraceResult.Type.MISS ? blockResult.func_216347_e() : maxEnd;
		// Keeps at least 0.25 so a point-blank block still leaves a short, non-zero beam.
		double length = Math.max(0.25D, origin.func_72438_d(end));

		if (spawnVisual) {
			HyugaJutsuEntities.AirPalmBlastEntity blast = new HyugaJutsuEntities.AirPalmBlastEntity(HyugaJutsuEntities.AIR_PALM_BLAST, player.field_70170_p);
			// The visual seed mixes the entity id, the player's tick count and a random value from
			// 0 to 4095, so repeated shots vary.
			blast.configure(player, origin, direction, length, player.func_145782_y() * 73471 + player.field_70173_aa * 37 + player.func_70681_au().nextInt(4096));
			player.field_70170_p.func_217376_c(blast);
		}

		// Uses the same clipped length as the visual, so blocked blasts don't hit past the block.
		hitAirPalmTargets(player, origin, direction, length, requirementId);
	}

	private static void hitAirPalmTargets(ServerPlayerEntity player, Vector3d origin, Vector3d direction, double length, String requirementId) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		Vector3d end = origin.func_178787_e(direction.func_186678_a(length));
		// Box around the beam segment, grown by 2.6 on every side, as a broad pass before the
		// precise cone test.
		AxisAlignedBB box = new AxisAlignedBB(Math.min(origin.field_72450_a, end.field_72450_a), Math.min(origin.field_72448_b, end.field_72448_b), Math.min(origin.field_72449_c, end.field_72449_c),
				Math.max(origin.field_72450_a, end.field_72450_a), Math.max(origin.field_72448_b, end.field_72448_b), Math.max(origin.field_72449_c, end.field_72449_c)).func_186662_g(2.6D);
		List<LivingEntity> targets = player.field_70170_p.func_175647_a(LivingEntity.class, box, candidate -> isValidCombatTarget(player, candidate));
		for (LivingEntity target : targets) {
			if (!isTargetInsideAirPalm(target, origin, direction, length)) {
				continue;
			}
			target.func_70097_a(ElementalJutsuDamage.forRequirement(requirementId, player), AIR_PALM_DAMAGE);
			// Push is the direction times 1.35 plus lift of 0.18 + 0.32 × max(0, y). Level aim
			// adds 0.18 up; aiming straight up gives a vertical push of 1.35 + 0.18 + 0.32 = 1.85.
			Vector3d push = direction.func_186678_a(AIR_PALM_KNOCKBACK).func_72441_c(0.0D, 0.18D + Math.max(0.0D, direction.field_72448_b) * 0.32D, 0.0D);
			target.func_70024_g(push.field_72450_a, push.field_72448_b, push.field_72449_c);
			target.field_70133_I = true;
		}
	}

	/**
	 * Tests the body point at 52% of height first, then the eye as a fallback for tall targets.
	 * Each point is projected onto the beam and must fall between 0.35 before the origin and 0.75
	 * past the end. Its distance to the nearest beam point is then compared against the tapered
	 * radius plus a share of target width.
	 */
	private static boolean isTargetInsideAirPalm(LivingEntity target, Vector3d origin, Vector3d direction, double length) {
		Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.52F, 0.0D);
		double along = center.func_178788_d(origin).func_72430_b(direction);
		if (along < -0.35D || along > length + 0.75D) {
			return false;
		}
		// The max(0.001) guard avoids dividing by zero. Example: length 10, along 5, gives t 0.5
		// and radius 1.2 plus 0.45 × width, so a target 0.6 wide gets 1.47.
		double t = MathHelper.func_151237_a(along / Math.max(0.001D, length), 0.0D, 1.0D);
		Vector3d closest = origin.func_178787_e(direction.func_186678_a(MathHelper.func_151237_a(along, 0.0D, length)));
		double radius = AIR_PALM_START_RADIUS + (AIR_PALM_END_RADIUS - AIR_PALM_START_RADIUS) * smoothstep(t) + target.func_213311_cf() * 0.45D;
		if (center.func_72436_e(closest) <= radius * radius) {
			return true;
		}
		Vector3d eye = target.func_174824_e(1.0F);
		along = eye.func_178788_d(origin).func_72430_b(direction);
		t = MathHelper.func_151237_a(along / Math.max(0.001D, length), 0.0D, 1.0D);
		closest = origin.func_178787_e(direction.func_186678_a(MathHelper.func_151237_a(along, 0.0D, length)));
		// The eye test uses a smaller width share (0.35) than the body test.
		radius = AIR_PALM_START_RADIUS + (AIR_PALM_END_RADIUS - AIR_PALM_START_RADIUS) * smoothstep(t) + target.func_213311_cf() * 0.35D;
		return along >= -0.35D && along <= length + 0.75D && eye.func_72436_e(closest) <= radius * radius;
	}

	private static Vector3d getAirPalmOrigin(ServerPlayerEntity player, Vector3d direction) {
		Vector3d eye = player.func_174824_e(1.0F);
		// Horizontal vector at right angles to the aim. When looking straight up or down it has no
		// length, and safeNormalize returns +X.
		Vector3d right = safeNormalize(new Vector3d(-direction.field_72449_c, 0.0D, direction.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
		Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
		double handSide = player.func_184591_cq() == net.minecraft.util.HandSide.LEFT ? -1.0D : 1.0D;
		// The origin is 0.58 forward of the eye, 0.32 toward the player's hand side (mirrored for
		// LEFT) and 0.22 down along the local up vector.
		return eye.func_178787_e(direction.func_186678_a(0.58D)).func_178787_e(right.func_186678_a(0.32D * handSide)).func_178788_d(up.func_186678_a(0.22D));
	}

	/**
	 * Returns an empty list outside a ServerWorld. Candidates are sorted ascending by func_70068_e
	 * against the player, and only the first BYAKUGAN_VISION_MAX_TARGETS become records, each with
	 * its own block ray for line of sight.
	 */
	private static List<ByakuganVisionNetwork.TargetRecord> collectVisionTargets(ServerPlayerEntity player) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return Collections.emptyList();
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		AxisAlignedBB box = player.func_174813_aQ().func_186662_g(BYAKUGAN_VISION_RANGE);
		List<LivingEntity> candidates = world.func_175647_a(LivingEntity.class, box, candidate -> isValidVisionTarget(player, candidate));
		candidates.sort(Comparator.comparingDouble(candidate -> candidate.func_70068_e(player)));

		List<ByakuganVisionNetwork.TargetRecord> records = new ArrayList<>();
		for (LivingEntity target : candidates) {
			if (records.size() >= BYAKUGAN_VISION_MAX_TARGETS) {
				break;
			}
			ChakraSnapshot chakra = getChakraSnapshot(target);
			boolean lineOfSight = hasLineOfSight(player, target);
			float threatScore = calculateThreatScore(target, chakra);
			records.add(new ByakuganVisionNetwork.TargetRecord(target.func_145782_y(), chakra.hasChakra, chakra.current, chakra.max, lineOfSight, threatScore, getVisionLevel(target)));
		}
		return records;
	}

	/**
	 * NPC level for shinobi NPCs, progression level for players, and 0 for anything else.
	 */
	private static int getVisionLevel(LivingEntity target) {
		if (target instanceof ShinobiNpcEntity.CustomEntity) {
			return ((ShinobiNpcEntity.CustomEntity) target).getNpcLevel();
		}
		if (target instanceof PlayerEntity) {
			return ProgressionSystem.getLevel(target);
		}
		return 0;
	}

	/**
	 * Excludes self, dead targets, spectators, entities matching the viewer's func_184191_r check
	 * and party members. Of what remains, only server players, monsters and class-name shinobi
	 * NPCs are shown.
	 */
	private static boolean isValidVisionTarget(ServerPlayerEntity viewer, LivingEntity target) {
		if (viewer == null || target == null || viewer == target || !target.func_70089_S() || target.func_175149_v() || viewer.func_175149_v()) {
			return false;
		}
		if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v()) {
			return false;
		}
		if (viewer.func_184191_r(target)) {
			return false;
		}
		if (target instanceof ServerPlayerEntity && ShinobiPartyManager.areInSameParty(viewer, (ServerPlayerEntity) target)) {
			return false;
		}
		return target instanceof ServerPlayerEntity || target instanceof MonsterEntity || isShinobiNpc(target);
	}

	/**
	 * Same exclusions as vision targets, but any living entity type passes.
	 */
	private static boolean isValidCombatTarget(ServerPlayerEntity attacker, LivingEntity target) {
		if (attacker == null || target == null || attacker == target || !target.func_70089_S() || attacker.func_175149_v() || target.func_175149_v()) {
			return false;
		}
		if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v()) {
			return false;
		}
		if (attacker.func_184191_r(target)) {
			return false;
		}
		return !(target instanceof ServerPlayerEntity) || !ShinobiPartyManager.areInSameParty(attacker, (ServerPlayerEntity) target);
	}

	/**
	 * Matches by class name, so any class whose full name contains the text counts, nested classes
	 * included.
	 */
	private static boolean isShinobiNpc(LivingEntity target) {
		return target.getClass().getName().contains("ShinobiNpcEntity");
	}

	private static boolean hasLineOfSight(ServerPlayerEntity viewer, LivingEntity target) {
		Vector3d from = viewer.func_174824_e(1.0F);
		Vector3d to = target.func_174824_e(1.0F);
		RayTraceResult result = viewer.field_70170_p.func_217299_a(new RayTraceContext(from, to, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, viewer));
		// A null result or a MISS means no solid block lies between the two eye points; fluids
		// don't block.
		return result == null || result.func_216346_c() == RayTraceResult.Type.MISS;
	}

	/**
	 * Only players get chakra values; every other target reports no chakra with 0 current and 0
	 * max.
	 */
	private static ChakraSnapshot getChakraSnapshot(LivingEntity target) {
		ChakraSnapshot snapshot = new ChakraSnapshot();
		if (target instanceof PlayerEntity) {
			double maxChakra = ShinobiBuildSystem.getMaxChakra(target);
			snapshot.hasChakra = maxChakra > 0.0D;
			snapshot.current = (float) Math.max(0.0D, JutsuCombatService.getRawChakra(target, "byakugan vision chakra snapshot"));
			snapshot.max = (float) Math.max(0.0D, maxChakra);
		}
		return snapshot;
	}

	private static void recordGentleFistHit(ServerPlayerEntity attacker, LivingEntity target) {
		long now = attacker.field_70170_p.func_82737_E();
		GentleFistChain chain = CHAINS.get(attacker.func_110124_au());
		UUID targetId = target.func_110124_au();
		// Starts a fresh chain when there is none, the target changed, or the gap exceeds the
		// window. Hits at ticks 0, 50, 100, 150 and 200 reach the fifth hit; a hit at 300 after
		// one at 150 (gap 150) restarts at one.
		if (chain == null || !targetId.equals(chain.targetId) || now - chain.lastHitTick > GENTLE_FIST_WINDOW_TICKS) {
			chain = new GentleFistChain(targetId, 0, now);
		}
		chain.hits++;
		chain.lastHitTick = now;
		boolean comboHit = chain.hits >= GENTLE_FIST_REQUIRED_HITS;
		// Capped so the index sent to clients never exceeds GENTLE_FIST_REQUIRED_HITS.
		int hitIndex = Math.min(chain.hits, GENTLE_FIST_REQUIRED_HITS);
		// The same seed goes to the point-hit and impact messages.
		int visualSeed = target.func_70681_au().nextInt();
		if (target.field_70170_p instanceof ServerWorld) {
			HyugaGentleFistImpactNetwork.sendPointHit(attacker, target, hitIndex, comboHit, visualSeed);
		}
		if (comboHit) {
			// The completed chain is removed, so the next hit on the target starts again at one.
			CHAINS.remove(attacker.func_110124_au());
			procGentleFist(attacker, target, hitIndex, visualSeed);
		} else {
			CHAINS.put(attacker.func_110124_au(), chain);
		}
	}

	/**
	 * Drains chakra (players only), roots and silences the target at its current position, then
	 * sends the impact visual.
	 */
	private static void procGentleFist(ServerPlayerEntity attacker, LivingEntity target, int hitIndex, int visualSeed) {
		drainChakra(target, GENTLE_FIST_CHAKRA_DRAIN);
		CombatControlStatusSystem.rootAndSilence(target, GENTLE_FIST_STUN_TICKS, target.func_213303_ch());
		if (target.field_70170_p instanceof ServerWorld) {
			HyugaGentleFistImpactNetwork.sendImpact(attacker, target, hitIndex, visualSeed);
		}
	}

	/**
	 * Score is 0.28 plus health, chakra, size, combatant and boss terms, clamped to 0.25–1.0.
	 * Example: max health 20, max chakra 650, size product 1.08, a player: 0.011 + 0.30 + 0 + 0.10
	 * gives 0.691.
	 */
	private static float calculateThreatScore(LivingEntity target, ChakraSnapshot chakra) {
		if (target == null) {
			return 0.25F;
		}
		double maxHealth = Math.max(1.0D, target.func_110138_aP());
		double healthPower = clamp((maxHealth - 18.0D) / 180.0D, 0.0D, 0.55D);
		double chakraPower = chakra != null && chakra.max > 0.0F ? clamp(Math.log1p(chakra.max) / Math.log1p(650.0D) * 0.30D, 0.0D, 0.30D) : 0.0D;
		double sizePower = clamp(((double) target.func_213311_cf() * target.func_213302_cg() - 1.08D) / 7.0D, 0.0D, 0.25D);
		double combatantBoost = target instanceof ServerPlayerEntity ? 0.10D : target instanceof MonsterEntity ? 0.06D : 0.0D;
		String className = target.getClass().getName().toLowerCase(java.util.Locale.ROOT);
		// The boss bonus applies when the class name contains "boss" in any case, or when max
		// health is at least 150.
		double bossBoost = className.contains("boss") || maxHealth >= 150.0D ? 0.24D : 0.0D;
		return (float) clamp(0.28D + healthPower + chakraPower + sizePower + combatantBoost + bossBoost, 0.25D, 1.0D);
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Eases 0–1 as 3x² − 2x³: 0 stays 0, 0.5 stays 0.5, 1 stays 1, with flat ends.
	 */
	private static double smoothstep(double value) {
		double x = clamp(value, 0.0D, 1.0D);
		return x * x * (3.0D - 2.0D * x);
	}

	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		// The negated comparison also sends NaN magnitudes to the fallback; a fallback that is too
		// short gives +Z.
		if (vector == null || !(vector.func_189985_c() > 1.0E-6D)) {
			if (fallback == null || fallback.func_189985_c() <= 1.0E-6D) {
				return new Vector3d(0.0D, 0.0D, 1.0D);
			}
			return fallback.func_72432_b();
		}
		return vector.func_72432_b();
	}

	/**
	 * Non-player targets keep their chakra; only players are drained.
	 */
	private static void drainChakra(LivingEntity target, double amount) {
		if (!(target instanceof PlayerEntity)) {
			return;
		}
		JutsuCombatService.drainPlayerRawChakra((PlayerEntity) target, amount, "gentle_fist chakra drain");
	}


	/**
	 * Accepts either Byakugan id; any other id throws IllegalStateException.
	 */
	private static JutsuCastContext requireByakuganContext(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Byakugan cast");
		String requirementId = castContext.getRequirement().getId();
		if (!BYAKUGAN_REQUIREMENT_ID.equals(requirementId) && !BYAKUGAN_ACTIVATE_REQUIREMENT_ID.equals(requirementId)) {
			throw new IllegalStateException("Byakugan cast received requirement id " + requirementId + ".");
		}
		return castContext;
	}

	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		}
	}

	/**
	 * Throws for a null or empty id and for an id the registry doesn't know.
	 */
	private static String requireRequirementId(String requirementId, String source) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
		}
		if (JutsuRequirementRegistry.get(requirementId) == null) {
			throw new IllegalStateException(source + " received unregistered jutsu requirement id " + requirementId + ".");
		}
		return requirementId;
	}

	private static int requireCooldownTicks(String requirementId, String source) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requireRequirementId(requirementId, source));
		return requirement.getCooldownTicks();
	}

	/**
	 * One armed stance. Its id is checked at construction, so a bad id throws before
	 * armAirPalmStance stores anything. The initial lastShotTick of -1000 keeps the first shot
	 * from being refused as a same-tick repeat.
	 */
	private static final class AirPalmStance {
		private final int slot;
		private final String requirementId;
		private final long expiresAtTick;
		private int shotsRemaining = AIR_PALM_STANCE_SHOTS;
		private long lastShotTick = -1000L;

		private AirPalmStance(int slot, String requirementId, long expiresAtTick) {
			this.slot = slot;
			this.requirementId = HyugaJutsuCastHelper.requireRequirementId(requirementId, "Air Palm stance");
			this.expiresAtTick = expiresAtTick;
		}
	}

	/**
	 * Hit count against one target; hits and lastHitTick change as hits land, while the target
	 * stays fixed.
	 */
	private static final class GentleFistChain {
		private final UUID targetId;
		private int hits;
		private long lastHitTick;

		private GentleFistChain(UUID targetId, int hits, long lastHitTick) {
			this.targetId = targetId;
			this.hits = hits;
			this.lastHitTick = lastHitTick;
		}
	}

	/**
	 * Defaults to no chakra, 0 current and 0 max, which is what non-player targets send.
	 */
	private static final class ChakraSnapshot {
		private boolean hasChakra;
		private float current;
		private float max;
	}
}
