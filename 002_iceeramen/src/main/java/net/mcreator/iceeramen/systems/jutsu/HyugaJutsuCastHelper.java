/*
 * Runs the server side of the Hyuga clan techniques: the Byakugan toggle with its per-tick chakra
 * upkeep and enemy-vision snapshots, the Gentle Fist melee combo, and the multi-shot Air Palm
 * stance. Forge events drive most of it: player ticks drain upkeep and age stances, hurt events
 * count combo hits, attack events are turned into palm shots, and death, logout or dimension
 * change drop per-player state. Two static maps keyed by UUID hold that state, the combo chain of
 * each attacker and the armed stance of each caster. Air Palm must be armed by castAirPalm before
 * tryFireAirPalmStance can fire any of its four shots.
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
import net.mcreator.iceeramen.systems.exams.LoreChuninExamCombatPolicy;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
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
import net.minecraft.util.HandSide;
import net.minecraft.util.math.AxisAlignedBB;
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
	public static final String BYAKUGAN_REQUIREMENT_ID = "byakugan";
	public static final String BYAKUGAN_ACTIVATE_REQUIREMENT_ID = "hyuga_byakugan_activate";
	public static final String AIR_PALM_REQUIREMENT_ID = "hyuga_air_palm";

	public static final double BYAKUGAN_ACTIVATION_COST = 0.0D;
	public static final int BYAKUGAN_COOLDOWN_TICKS = 160;
	public static final double BYAKUGAN_UPKEEP_PER_TICK = 0.35D;
	public static final double BYAKUGAN_VISION_RANGE = 64.0D;
	public static final int BYAKUGAN_VISION_MAX_TARGETS = 32;
	public static final int BYAKUGAN_VISION_SYNC_INTERVAL_TICKS = 5;
	public static final double GENTLE_FIST_DAMAGE_MULTIPLIER = 1.20D;
	public static final int GENTLE_FIST_REQUIRED_HITS = 5;
	public static final int GENTLE_FIST_WINDOW_TICKS = 120;
	public static final double GENTLE_FIST_CHAKRA_DRAIN = 40.0D;
	public static final int GENTLE_FIST_STUN_TICKS = 20;
	public static final double BYAKUGAN_UNARMED_M1_DAMAGE_BONUS = 0.30D;
	public static final double AIR_PALM_COST = 85.0D;
	public static final int AIR_PALM_COOLDOWN_TICKS = 100;
	public static final double AIR_PALM_RANGE = 12.0D;
	public static final float AIR_PALM_DAMAGE = 20.0F;
	public static final double AIR_PALM_START_RADIUS = 0.55D;
	public static final double AIR_PALM_END_RADIUS = 1.85D;
	public static final double AIR_PALM_KNOCKBACK = 1.35D;
	public static final int AIR_PALM_STANCE_SHOTS = 4;
	public static final int AIR_PALM_STANCE_TICKS = 160;

	/**
	 * One chain per attacker, holding the UUID of the single target it is counting hits against;
	 * entries are dropped on a finished combo, death, logout or dimension change.
	 */
	private static final Map<UUID, GentleFistChain> CHAINS = new HashMap<>();
	/**
	 * At most one armed stance per caster; removal goes through finishAirPalmStance (applies the
	 * cooldown) or clearAirPalmStance (does not).
	 */
	private static final Map<UUID, AirPalmStance> AIR_PALM_STANCES = new HashMap<>();

	private HyugaJutsuCastHelper() {
	}

	/**
	 * Throws if the context's requirement is neither Byakugan id; otherwise a second call while
	 * active switches the eye off.
	 */
	public static boolean toggleByakugan(JutsuCastContext context) {
		JutsuCastContext castContext = requireByakuganContext(context);
		return applyByakuganToggle(castContext);
	}

	/**
	 * A repeat cast while a stance entry exists only re-sends the remaining shots and ticks to the
	 * client and spends no chakra. If that entry has expired, getActiveAirPalmStance ends it and
	 * nothing is sent, but true is still returned. Chakra is paid once, when the stance is armed,
	 * not per shot.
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
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			player.func_146105_b(new StringTextComponent("Not enough chakra."), false);
			return false;
		}
		// Other hand techniques are replaced first so the stance does not share the hand with
		// another exclusive technique.
		ExclusiveHandTechniqueCoordinator.replaceFor(player, AIR_PALM_REQUIREMENT_ID);
		armAirPalmStance(player, castContext.getSlot(), castContext.getRequirement().getId());
		return true;
	}

	public static boolean hasAirPalmStance(ServerPlayerEntity player) {
		return getActiveAirPalmStance(player) != null;
	}

	public static boolean hasByakuganUnarmedM1Bonus(Entity entity) {
		return entity instanceof PlayerEntity && DojutsuStateSystem.isByakuganActive(entity)
				&& isBareMainHand(((PlayerEntity) entity).func_184614_ca());
	}

	/**
	 * A null stack counts as bare, as does one the stack reports as empty.
	 */
	static boolean isBareMainHand(ItemStack stack) {
		return stack == null || stack.func_190926_b();
	}

	/**
	 * Returns true only when a shot was fired. Every call goes through getActiveAirPalmStance,
	 * which also ends stale stances. The last shot closes the stance and starts the cooldown.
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
		// Only one shot per game tick
		if (stance.lastShotTick == now) {
			return false;
		}
		stance.lastShotTick = now;
		--stance.shotsRemaining;
		performAirPalmShot(player, stance.slot, stance.requirementId, true);
		// With 4 shots, the fourth call brings shotsRemaining to 0 and ends the stance here
		// instead of sending a count of zero.
		if (stance.shotsRemaining <= 0) {
			finishAirPalmStance(player, stance, true);
		} else {
			HyugaAirPalmInputNetwork.syncStance(player, stance.shotsRemaining, getAirPalmTicksRemaining(player, stance));
		}
		return true;
	}

	/**
	 * Manual cancel: unlike clearAirPalmStance, this path applies the jutsu cooldown. It reads the
	 * map directly, so it works even for an expired stance.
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
	 * Drops the stance without a cooldown and tells the client the stance is gone (0 shots, 0
	 * ticks); used on death, logout and dimension change.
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

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity) || event.player.field_70170_p == null
				|| event.player.field_70170_p.field_72995_K) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		tickAirPalmStance(player);
		if (!DojutsuStateSystem.isByakuganActive(player)) {
			return;
		}
		// Upkeep is 0.35 chakra per tick, so with 20 ticks per second an active Byakugan costs 7
		// chakra each second.
		JutsuCombatService.drainPlayerMoveChakraAmount(player, BYAKUGAN_UPKEEP_PER_TICK, "byakugan upkeep", false);
		double nextChakra = JutsuCombatService.getRawChakra(player, "byakugan upkeep");
		// Chakra is synced every 10 player ticks to limit packets, and at once when it runs out so
		// the client sees the empty bar before the eye closes.
		if (player.field_70173_aa % 10 == 0 || nextChakra <= 0.0D) {
			JutsuCombatService.syncRawChakra(player, "byakugan upkeep sync");
		}
		if (nextChakra <= 0.0D) {
			DojutsuStateSystem.deactivateDojutsu(player, "byakugan", true);
			return;
		}
		// Vision snapshots go out every 5 ticks, four times a second.
		if (player.field_70173_aa % BYAKUGAN_VISION_SYNC_INTERVAL_TICKS == 0) {
			ByakuganVisionNetwork.sendSnapshot(player, collectVisionTargets(player));
		}
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K
				|| event.isCanceled() || event.getAmount() <= 0.0F) {
			return;
		}
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
		ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
		if (attacker == null || !melee.canApplyOffensiveEffects() || !melee.claim("hyuga_gentle_fist")) {
			return;
		}
		LivingEntity target = event.getEntityLiving();
		if (!DojutsuStateSystem.isByakuganActive(attacker) || !isValidCombatTarget(attacker, target)) {
			return;
		}
		// The 1.20 multiplier applies only to bare-handed blows: 10 damage becomes 12. Armed hits
		// still count toward the combo.
		if (isBareMainHand(attacker.func_184614_ca())) {
			event.setAmount((float) (event.getAmount() * GENTLE_FIST_DAMAGE_MULTIPLIER));
		}
		recordGentleFistHit(attacker, target, event);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttackEntity(AttackEntityEvent event) {
		if (event == null || !(event.getPlayer() instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		if (!hasAirPalmStance(player)) {
			return;
		}
		// While the stance is armed, left clicks fire palms instead of attacking
		event.setCanceled(true);
		tryFireAirPalmStance(player);
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// Ends every chain aimed at the dead entity, whoever the attacker is, so a later target
		// cannot inherit those hits.
		if (event.getEntityLiving() != null) {
			UUID deadId = event.getEntityLiving().func_110124_au();
			CHAINS.entrySet().removeIf(entry -> deadId.equals(entry.getValue().targetId));
		}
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
	 * Returns false on a client world, when the requirement check fails or when chakra is short.
	 * Turning the eye off always succeeds and costs nothing.
	 */
	private static boolean applyByakuganToggle(JutsuCastContext castContext) {
		ServerPlayerEntity player = castContext.getPlayer();
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			return false;
		}
		if (DojutsuStateSystem.isByakuganActive(player)) {
			DojutsuStateSystem.deactivateDojutsu(player, "byakugan", true);
			return true;
		}
		if (!JutsuRequirementHelper.canUse(player, "byakugan", true)) {
			return false;
		}
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			if (!castContext.shouldSuppressFailureMessage()) {
				player.func_146105_b(new StringTextComponent("Not enough chakra."), false);
			}
			return false;
		}
		// Other dojutsu are shut off before this one is activated, so at most one stays active
		// after a successful toggle.
		DojutsuStateSystem.deactivateAllDojutsuExcept(player, "byakugan", true);
		DojutsuStateSystem.activateDojutsu(player, "byakugan");
		// The combo restarts on each activation, so hits stored before the eye was switched on do
		// not carry over.
		clearGentleFistChain(player);
		// Sent at once so the client does not wait up to 5 ticks for the first periodic snapshot.
		ByakuganVisionNetwork.sendSnapshot(player, collectVisionTargets(player));
		IceeMenuNetwork.sendCombatCooldown(player, castContext.getSlot(), 0, 0);
		JutsuSoundHelper.playByakuganEquip(player);
		return true;
	}

	private static void armAirPalmStance(ServerPlayerEntity player, int slot, String requirementId) {
		// Throws for a null or client-side player. The AirPalmStance constructor also throws for
		// an unregistered id, and in that case nothing is stored.
		requireServerPlayer(player, "Air Palm stance");
		// Expiry is absolute world time: armed at tick 1000, the stance lasts until tick 1160.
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
		// Expiry, death or spectator mode end the stance with its cooldown. The same tests appear
		// in getActiveAirPalmStance, which has usually caught these already.
		if (player.field_70170_p.func_82737_E() >= stance.expiresAtTick
				|| !player.func_70089_S() || player.func_175149_v()) {
			finishAirPalmStance(player, stance, true);
			return;
		}
		// Remaining shots and ticks are re-sent every 10 ticks so the client countdown stays
		// aligned.
		if (player.field_70173_aa % 10 == 0) {
			HyugaAirPalmInputNetwork.syncStance(player, stance.shotsRemaining, getAirPalmTicksRemaining(player, stance));
		}
	}

	/**
	 * Works as a lookup with a side effect: any stored stance found empty, expired, on a dead
	 * player or on a spectator is finished (with cooldown) and reported as absent.
	 */
	private static AirPalmStance getActiveAirPalmStance(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null) {
			return null;
		}
		AirPalmStance stance = AIR_PALM_STANCES.get(player.func_110124_au());
		if (stance == null) {
			return null;
		}
		if (stance.shotsRemaining <= 0
				|| player.field_70170_p.func_82737_E() >= stance.expiresAtTick
				|| !player.func_70089_S() || player.func_175149_v()) {
			finishAirPalmStance(player, stance, true);
			return null;
		}
		return stance;
	}

	private static int getAirPalmTicksRemaining(ServerPlayerEntity player, AirPalmStance stance) {
		if (player == null || player.field_70170_p == null || stance == null) {
			return 0;
		}
		// Clamped at 0 so an overdue stance never reports negative time.
		return Math.max(0, (int) (stance.expiresAtTick - player.field_70170_p.func_82737_E()));
	}

	private static void finishAirPalmStance(ServerPlayerEntity player, AirPalmStance stance, boolean applyCooldown) {
		if (player == null || stance == null) {
			return;
		}
		AIR_PALM_STANCES.remove(player.func_110124_au());
		HyugaAirPalmInputNetwork.syncStance(player, 0, 0);
		if (applyCooldown) {
			// The requirement id is checked against the registry again, and the cooldown comes
			// from the registered requirement.
			String requirementId = requireRequirementId(stance.requirementId, "Air Palm stance finish");
			JutsuCombatService.finishModernChannel(player, requirementId, stance.slot,
					requireCooldownTicks(requirementId, "Air Palm stance finish"));
		}
	}

	/**
	 * A zero look vector falls back to +Z. The range is clipped against the world first, so the
	 * blast and its hitbox stop where clipAreaRange reports the area is blocked.
	 */
	private static void performAirPalmShot(ServerPlayerEntity player, int slot, String requirementId, boolean spawnVisual) {
		Vector3d direction = safeNormalize(player.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d origin = getAirPalmOrigin(player, direction);
		double length = JutsuRadialCombat.clipAreaRange(player.field_70170_p, player, origin, direction, AIR_PALM_RANGE,
				AIR_PALM_START_RADIUS, AIR_PALM_END_RADIUS, 0.25D);
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		// Every shot opens its own effect scope with a fresh random UUID, and the scope closes
		// after the hits are applied.
		try (JutsuEffectContext.Scope shot = JutsuEffectContext.enterDirect(
				requirementId, UUID.randomUUID(), player)) {
			List<LivingEntity> targets = collectAirPalmTargets(player, origin, direction, length);
			if (spawnVisual) {
				HyugaJutsuEntities.AirPalmBlastEntity blast = new HyugaJutsuEntities.AirPalmBlastEntity(
						HyugaJutsuEntities.AIR_PALM_BLAST, player.field_70170_p);
				blast.configure(player, origin, direction, length,
						player.func_145782_y() * 73471 + player.field_70173_aa * 37 + player.func_70681_au().nextInt(4096));
				player.field_70170_p.func_217376_c(blast);
			}
			hitAirPalmTargets(player, targets, direction, requirementId);
		}
	}

	private static List<LivingEntity> collectAirPalmTargets(ServerPlayerEntity player, Vector3d origin, Vector3d direction,
			double length) {
		// The first query box spans origin to end and is grown by 2.6 on every side to catch the
		// 1.85 end radius plus large hitboxes. The precise shape test and the line-of-effect check
		// then filter each candidate.
		Vector3d end = origin.func_178787_e(direction.func_186678_a(length));
		AxisAlignedBB box = new AxisAlignedBB(Math.min(origin.field_72450_a, end.field_72450_a), Math.min(origin.field_72448_b, end.field_72448_b), Math.min(origin.field_72449_c, end.field_72449_c),
				Math.max(origin.field_72450_a, end.field_72450_a), Math.max(origin.field_72448_b, end.field_72448_b), Math.max(origin.field_72449_c, end.field_72449_c)).func_186662_g(2.6D);
		return MultipartCombatTargets.livingEntities(player.field_70170_p, box,
				target -> isValidCombatTarget(player, target)
						&& isTargetInsideAirPalm(target, origin, direction, length)
						&& JutsuRadialCombat.hasAreaLineOfEffect(player.field_70170_p, origin, target,
								surface -> airPalmIntersectsBounds(origin, direction, length, surface)));
	}

	private static void hitAirPalmTargets(ServerPlayerEntity player, List<LivingEntity> targets, Vector3d direction,
			String requirementId) {
		for (LivingEntity target : targets) {
			// Knockback is applied only when the damage call reports the hit landed, so targets
			// that are invulnerable at that moment are not pushed.
			boolean damaged = target.func_70097_a(ElementalJutsuDamage.forRequirement(requirementId, player), AIR_PALM_DAMAGE);
			if (damaged) {
				// Horizontal aim (0,0,1) gives a push of (0, 0.18, 1.35). Aiming upward with y =
				// 0.5 adds 0.675 from the scaled direction and 0.16 of extra lift, so the vertical
				// push is 1.015.
				Vector3d push = direction.func_186678_a(AIR_PALM_KNOCKBACK).func_72441_c(0.0D, 0.18D + Math.max(0.0D, direction.field_72448_b) * 0.32D, 0.0D);
				target.func_70024_g(push.field_72450_a, push.field_72448_b, push.field_72449_c);
				target.field_70133_I = true;
			}
		}
	}

	// Approximates the widening blast as a chain of cone segments plus rounded caps at both ends
	static boolean airPalmIntersectsBounds(Vector3d origin, Vector3d direction, double length, AxisAlignedBB bounds) {
		// Non-finite or negative lengths and null inputs never intersect.
		if (origin == null || direction == null || bounds == null || !Double.isFinite(length) || length < 0.0D) {
			return false;
		}
		// The radius eases from 0.55 to 1.85 along a smoothstep curve, matched by 16 straight cone
		// pieces. Each piece is widened by a tolerance of 0.75×1.30/256 ≈ 0.0038 to cover the gap
		// between chord and curve. Example: segment 0 runs from radius ≈0.554 to ≈0.568, and for
		// length 12 it is 0.75 long.
		int segments = 16;
		double delta = AIR_PALM_END_RADIUS - AIR_PALM_START_RADIUS;
		double tolerance = 0.75D * delta / (segments * segments);
		for (int segment = 0; segment < segments; segment++) {
			double segmentStart = segment / (double) segments;
			double segmentEnd = (segment + 1) / (double) segments;
			double startRadius = AIR_PALM_START_RADIUS + delta * smoothstep(segmentStart) + tolerance;
			double endRadius = AIR_PALM_START_RADIUS + delta * smoothstep(segmentEnd) + tolerance;
			if (JutsuAreaIntersection.cone(origin.func_178787_e(direction.func_186678_a(length * segmentStart)), direction, length / segments,
					startRadius, endRadius, bounds)) {
				return true;
			}
		}
		// The back cap reaches 0.35 behind the origin with radius 0.55, and the front cap reaches
		// 0.75 past the end with radius 1.85. These match the along-axis limits in
		// isTargetInsideAirPalm.
		return airPalmCapIntersects(origin, direction, -0.35D, 0.0D,
				AIR_PALM_START_RADIUS, bounds)
				|| airPalmCapIntersects(origin.func_178787_e(direction.func_186678_a(length)), direction, 0.0D,
						0.75D, AIR_PALM_END_RADIUS, bounds);
	}

	// Approximates a spherical cap of the given radius with stacked cone slices
	private static boolean airPalmCapIntersects(Vector3d center, Vector3d direction, double from, double to,
			double radius, AxisAlignedBB bounds) {
		// Each slice radius is sqrt(r² − offset²). For the front cap (r = 1.85) at offset 0.75
		// this is sqrt(2.86) ≈ 1.69, and for the back cap (r = 0.55) at −0.35 it is ≈ 0.42. The
		// 0.001 keeps the slice at the sphere's edge from shrinking to zero width.
		int segments = 8;
		for (int segment = 0; segment < segments; segment++) {
			double startOffset = from + (to - from) * segment / segments;
			double endOffset = from + (to - from) * (segment + 1) / segments;
			double startRadius = Math.sqrt(Math.max(0.0D, radius * radius - startOffset * startOffset))
					+ 0.001D;
			double endRadius = Math.sqrt(Math.max(0.0D, radius * radius - endOffset * endOffset))
					+ 0.001D;
			if (JutsuAreaIntersection.cone(center.func_178787_e(direction.func_186678_a(startOffset)), direction, endOffset - startOffset,
					startRadius, endRadius, bounds)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isTargetInsideAirPalm(LivingEntity target, Vector3d origin, Vector3d direction, double length) {
		// Multipart roots are tested part by part against the exact blast shape rather than by the
		// point test below.
		if (MultipartCombatTargets.isMovementRoot(target)) {
			return MultipartCombatTargets.anyBounds(target, surface -> airPalmIntersectsBounds(origin, direction, length, surface));
		}
		// The point test samples the body at 52% of height. The allowed radius is the blast radius
		// at that depth plus 45% of the target's width. With length 12 and the point 6 along,
		// smoothstep(0.5) = 0.5, so a 0.6-wide target counts within 0.55 + 0.65 + 0.27 = 1.47 of
		// the axis.
		Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.52F, 0.0D);
		double along = center.func_178788_d(origin).func_72430_b(direction);
		if (along < -0.35D || along > length + 0.75D) {
			return false;
		}
		double t = MathHelper.func_151237_a(along / Math.max(0.001D, length), 0.0D, 1.0D);
		Vector3d closest = origin.func_178787_e(direction.func_186678_a(MathHelper.func_151237_a(along, 0.0D, length)));
		double radius = AIR_PALM_START_RADIUS + (AIR_PALM_END_RADIUS - AIR_PALM_START_RADIUS) * smoothstep(t)
				+ target.func_213311_cf() * 0.45D;
		if (center.func_72436_e(closest) <= radius * radius) {
			return true;
		}
		// Fall back to the eye position so tall targets are still caught
		Vector3d eye = target.func_174824_e(1.0F);
		along = eye.func_178788_d(origin).func_72430_b(direction);
		t = MathHelper.func_151237_a(along / Math.max(0.001D, length), 0.0D, 1.0D);
		closest = origin.func_178787_e(direction.func_186678_a(MathHelper.func_151237_a(along, 0.0D, length)));
		radius = AIR_PALM_START_RADIUS + (AIR_PALM_END_RADIUS - AIR_PALM_START_RADIUS) * smoothstep(t)
				+ target.func_213311_cf() * 0.35D;
		return along >= -0.35D && along <= length + 0.75D && eye.func_72436_e(closest) <= radius * radius;
	}

	/**
	 * The shot starts 0.58 ahead of the eye, 0.32 to the side of the main hand and 0.22 lower.
	 * Looking along +Z, right is (−1,0,0) and up is (0,1,0), so the origin is eye + (−0.32, −0.22,
	 * 0.58); a left main hand flips the sideways offset.
	 */
	private static Vector3d getAirPalmOrigin(ServerPlayerEntity player, Vector3d direction) {
		Vector3d eye = player.func_174824_e(1.0F);
		Vector3d right = safeNormalize(new Vector3d(-direction.field_72449_c, 0.0D, direction.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
		Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
		double handSide = player.func_184591_cq() == HandSide.LEFT ? -1.0D : 1.0D;
		return eye.func_178787_e(direction.func_186678_a(0.58D)).func_178787_e(right.func_186678_a(0.32D * handSide)).func_178788_d(up.func_186678_a(0.22D));
	}

	private static List<ByakuganVisionNetwork.TargetRecord> collectVisionTargets(ServerPlayerEntity player) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return Collections.emptyList();
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		// The box is the player's bounding box grown by 64 on each side, so the search area is a
		// cube, not a sphere.
		AxisAlignedBB box = player.func_174813_aQ().func_186662_g(BYAKUGAN_VISION_RANGE);
		List<LivingEntity> candidates = world.func_175647_a(LivingEntity.class, box,
				candidate -> isValidVisionTarget(player, candidate));
		// Nearest first by squared distance, so when more than 32 candidates exist the farthest
		// are dropped.
		candidates.sort(Comparator.comparingDouble(candidate -> candidate.func_70068_e(player)));
		List<ByakuganVisionNetwork.TargetRecord> records = new ArrayList<>();
		for (LivingEntity target : candidates) {
			if (records.size() >= BYAKUGAN_VISION_MAX_TARGETS) {
				break;
			}
			ChakraSnapshot chakra = getChakraSnapshot(target);
			boolean lineOfSight = hasLineOfSight(player, target);
			float threatScore = calculateThreatScore(target, chakra);
			records.add(new ByakuganVisionNetwork.TargetRecord(target.func_145782_y(), chakra.hasChakra, chakra.current, chakra.max,
					lineOfSight, threatScore, getVisionLevel(target)));
		}
		return records;
	}

	private static int getVisionLevel(LivingEntity target) {
		if (target instanceof ShinobiNpcEntity.CustomEntity) {
			return ((ShinobiNpcEntity.CustomEntity) target).getNpcLevel();
		}
		if (target instanceof PlayerEntity) {
			return ProgressionSystem.getLevel(target);
		}
		return 0;
	}

	private static boolean isValidVisionTarget(ServerPlayerEntity viewer, LivingEntity target) {
		// Allies by the same-team check are hidden. Party members are also hidden unless the exam
		// policy returns 1 or the arena marks them as opponents. Only players, monsters and
		// shinobi NPCs are shown, so passive mobs never appear.
		if (viewer == null || target == null || viewer == target || !target.func_70089_S() || target.func_175149_v()
				|| viewer.func_175149_v()) {
			return false;
		}
		if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v()) {
			return false;
		}
		if (viewer.func_184191_r(target)) {
			return false;
		}
		if (target instanceof ServerPlayerEntity
				&& LoreChuninExamCombatPolicy.decision(viewer, target) != 1
				&& ShinobiPartyManager.areInSameParty(viewer, (ServerPlayerEntity) target)
				&& !ShinobiPvpArenaSystem.areOpponents(viewer, (ServerPlayerEntity) target)) {
			return false;
		}
		return target instanceof ServerPlayerEntity || target instanceof MonsterEntity || isShinobiNpc(target);
	}

	/**
	 * Uses the same filter as vision targets, but any living entity type can be hit and village
	 * protection is applied last. It is checked per candidate for both the Gentle Fist and each
	 * Air Palm shot.
	 */
	private static boolean isValidCombatTarget(ServerPlayerEntity attacker, LivingEntity target) {
		if (attacker == null || target == null || attacker == target || !target.func_70089_S() || attacker.func_175149_v()
				|| target.func_175149_v()) {
			return false;
		}
		if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v()) {
			return false;
		}
		if (attacker.func_184191_r(target)) {
			return false;
		}
		return (!(target instanceof ServerPlayerEntity)
				|| LoreChuninExamCombatPolicy.decision(attacker, target) == 1
				|| !ShinobiPartyManager.areInSameParty(attacker, (ServerPlayerEntity) target)
				|| ShinobiPvpArenaSystem.areOpponents(attacker, (ServerPlayerEntity) target))
				&& !ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(attacker, target);
	}

	private static boolean isShinobiNpc(LivingEntity target) {
		// Matches by class-name substring, so any class whose name contains that text counts,
		// including nested classes.
		return target.getClass().getName().contains("ShinobiNpcEntity");
	}

	private static boolean hasLineOfSight(ServerPlayerEntity viewer, LivingEntity target) {
		Vector3d from = viewer.func_174824_e(1.0F);
		Vector3d to = target.func_174824_e(1.0F);
		// Eye-to-eye ray that stops on block collision shapes and ignores fluids; a null result
		// counts as visible.
		RayTraceResult result = viewer.field_70170_p.func_217299_a(new RayTraceContext(
				from, to, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, viewer));
		return result == null || result.func_216346_c() == RayTraceResult.Type.MISS;
	}

	/**
	 * Non-players keep the defaults false/0/0, so only players show chakra and gain the chakra
	 * term of the threat score.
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

	/**
	 * Uses the same rules as recordGentleFistHit without changing state: true when 4 hits on this
	 * target are stored and the last came at most 120 ticks ago, so the next valid hit finishes
	 * the combo.
	 */
	public static boolean wouldNextGentleFistHitTrigger(ServerPlayerEntity attacker, LivingEntity target) {
		if (attacker == null || target == null || attacker.field_70170_p == null || attacker.field_70170_p.field_72995_K
				|| attacker.field_70170_p != target.field_70170_p || !DojutsuStateSystem.isByakuganActive(attacker)
				|| !isValidCombatTarget(attacker, target)) {
			return false;
		}
		GentleFistChain chain = CHAINS.get(attacker.func_110124_au());
		long now = attacker.field_70170_p.func_82737_E();
		return chain != null && target.func_110124_au().equals(chain.targetId)
				&& now - chain.lastHitTick <= GENTLE_FIST_WINDOW_TICKS
				&& chain.hits + 1 >= GENTLE_FIST_REQUIRED_HITS;
	}

	private static void recordGentleFistHit(ServerPlayerEntity attacker, LivingEntity target, LivingHurtEvent event) {
		long now = attacker.field_70170_p.func_82737_E();
		GentleFistChain chain = CHAINS.get(attacker.func_110124_au());
		UUID targetId = target.func_110124_au();
		// A new target or an expired window restarts the combo
		if (chain == null || !targetId.equals(chain.targetId) || now - chain.lastHitTick > GENTLE_FIST_WINDOW_TICKS) {
			chain = new GentleFistChain(targetId, 0, now);
		}
		chain.hits++;
		chain.lastHitTick = now;
		boolean comboHit = chain.hits >= GENTLE_FIST_REQUIRED_HITS;
		// The hit counter is capped at 5 for the client. Reaching 5 removes the chain, so the next
		// hit starts again at 1.
		int hitIndex = Math.min(chain.hits, GENTLE_FIST_REQUIRED_HITS);
		int visualSeed = target.func_70681_au().nextInt();
		if (target.field_70170_p instanceof ServerWorld) {
			HyugaGentleFistImpactNetwork.sendPointHit(attacker, target, hitIndex, comboHit, visualSeed);
		}
		if (comboHit) {
			CHAINS.remove(attacker.func_110124_au());
			procGentleFist(attacker, target, hitIndex, visualSeed);
		} else {
			CHAINS.put(attacker.func_110124_au(), chain);
		}
	}

	private static void procGentleFist(ServerPlayerEntity attacker, LivingEntity target, int hitIndex,
			int visualSeed) {
		// Either blocking check skips the drain and the root/silence, but the impact visual is
		// still sent.
		if (!YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(attacker, target)
				&& !IceJutsuCastHelper.isDemonicIceMirrorsControlBlocked(target)) {
			drainChakra(target, GENTLE_FIST_CHAKRA_DRAIN);
			CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(attacker, target,
					GENTLE_FIST_STUN_TICKS, target.func_213303_ch(), "nara_shadow");
		}
		if (target.field_70170_p instanceof ServerWorld) {
			HyugaGentleFistImpactNetwork.sendImpact(attacker, target, hitIndex, visualSeed);
		}
	}

	private static float calculateThreatScore(LivingEntity target, ChakraSnapshot chakra) {
		if (target == null) {
			return 0.25F;
		}
		// Score = 0.28 + health (max 0.55) + chakra (max 0.30, log scale reaching 0.30 at 650 max
		// chakra) + body size (max 0.25) + 0.10 for players or 0.06 for monsters + 0.24 for
		// bosses, clamped to 0.25–1.0. Example: a monster with 20 health and a 0.6×1.95 box gets
		// 0.28 + 0.011 + 0.013 + 0.06 ≈ 0.36.
		double maxHealth = Math.max(1.0D, target.func_110138_aP());
		double healthPower = clamp((maxHealth - 18.0D) / 180.0D, 0.0D, 0.55D);
		double chakraPower = chakra != null && chakra.max > 0.0F
				? clamp(Math.log1p(chakra.max) / Math.log1p(650.0D) * 0.30D, 0.0D, 0.30D) : 0.0D;
		double sizePower = clamp(((double) target.func_213311_cf() * target.func_213302_cg() - 1.08D) / 7.0D, 0.0D, 0.25D);
		double combatantBoost = target instanceof ServerPlayerEntity ? 0.10D
				: (target instanceof MonsterEntity ? 0.06D : 0.0D);
		String className = target.getClass().getName().toLowerCase(Locale.ROOT);
		// Counted as a boss when the class name contains "boss" in any letter case, or when max
		// health is at least 150.
		double bossBoost = className.contains("boss") || maxHealth >= 150.0D ? 0.24D : 0.0D;
		return (float) clamp(0.28D + healthPower + chakraPower + sizePower + combatantBoost + bossBoost, 0.25D, 1.0D);
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Cubic ease 3x² − 2x³ on a clamped input: 0 maps to 0, 0.5 to 0.5, 1 to 1, with a flat slope
	 * at both ends.
	 */
	private static double smoothstep(double value) {
		double x = clamp(value, 0.0D, 1.0D);
		return x * x * (3.0D - 2.0D * x);
	}

	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		// Vectors with squared length at or below 1e-6 are treated as zero. The fallback is
		// normalised the same way, with +Z as the last resort.
		if (vector != null && vector.func_189985_c() > 0.000001D) {
			return vector.func_72432_b();
		}
		return fallback == null || fallback.func_189985_c() <= 0.000001D ? new Vector3d(0.0D, 0.0D, 1.0D) : fallback.func_72432_b();
	}

	private static void drainChakra(LivingEntity target, double amount) {
		// Only players have chakra drained; other entities keep only the root and silence.
		if (!(target instanceof PlayerEntity)) {
			return;
		}
		JutsuCombatService.drainPlayerRawChakra((PlayerEntity) target, amount, "gentle_fist chakra drain");
	}

	private static JutsuCastContext requireByakuganContext(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Byakugan cast");
		String requirementId = castContext.getRequirement().getId();
		if (!BYAKUGAN_REQUIREMENT_ID.equals(requirementId)
				&& !BYAKUGAN_ACTIVATE_REQUIREMENT_ID.equals(requirementId)) {
			throw new IllegalStateException("Byakugan cast received requirement id " + requirementId + ".");
		}
		return castContext;
	}

	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		}
	}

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
	 * The target UUID never changes, so a new target replaces the chain object instead of
	 * resetting it.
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

	private static final class AirPalmStance {
		private final int slot;
		private final String requirementId;
		private final long expiresAtTick;
		private int shotsRemaining = AIR_PALM_STANCE_SHOTS;
		/**
		 * Set far in the past so the one-shot-per-tick guard cannot block the first shot.
		 */
		private long lastShotTick = -1000L;

		private AirPalmStance(int slot, String requirementId, long expiresAtTick) {
			this.slot = slot;
			// Throws for an empty or unregistered id, so every stored stance can later look up its
			// cooldown.
			this.requirementId = requireRequirementId(requirementId, "Air Palm stance");
			this.expiresAtTick = expiresAtTick;
		}
	}

	/**
	 * Defaults (no chakra, 0, 0) are what non-player targets report.
	 */
	private static final class ChakraSnapshot {
		private boolean hasChakra;
		private float current;
		private float max;
	}
}
