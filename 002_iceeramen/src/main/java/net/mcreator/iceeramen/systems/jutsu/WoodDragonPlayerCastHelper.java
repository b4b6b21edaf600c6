/*
 * Server-side casting and hit resolution for a player-summoned wood dragon jutsu. cast checks the
 * player, refuses a second tracked dragon and checks chakra, then picks a target along the view
 * ray. It spawns and registers the dragon, and only then spends chakra, commits the cast, sets the
 * cooldown and plays a sound. The dragon entity reports contacts through resolvePassContact for
 * its locked target and resolveCollateralContact for anything else. Both lead into
 * resolveDamagingContact, whose ContactOutcome tells the entity whether the pass was used up. A
 * static map keyed by owner UUID holds one tracked dragon per owner, kept by trackActive,
 * rebindActive, releaseActive and hasActiveDragon.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class WoodDragonPlayerCastHelper {

	/**
	 * Requirement key shared by the registry lookup in isOwnerStillAuthorized, the elemental
	 * damage source and the hard-control interception calls.
	 */
	public static final String REQUIREMENT_ID = "senju_wood_dragon";
	public static final String UNLOCK_ID = "iceeramen:wood_dragon_unlock";
	public static final String SELECTED_MOVE = "Wood Dragon";

	public static final double CHAKRA_COST = 350.0D;
	public static final int COOLDOWN_TICKS = 1_200;
	public static final float HIT_DAMAGE = 40.0F;
	public static final int FULL_STUN_TICKS = 10;
	/**
	 * Contact resolution accepts pass ordinals 0 to PASS_COUNT - 1 only; anything outside that
	 * range is rejected.
	 */
	public static final int PASS_COUNT = 4;
	public static final int MIN_PASS_INTERVAL_TICKS = 30;
	public static final double TARGETING_RANGE = 64.0D;
	public static final double VIEW_LOCK_MAX_ANGLE_DEGREES = 35.0D;
	public static final double CONTACT_LEEWAY_BLOCKS = 0.70D;
	public static final double APPROACH_SPEED = 4.80D;
	public static final double LOOP_MAX_STEP = 5.25D;
	public static final double MISS_MAX_DISTANCE_BLOCKS = 80.0D;
	public static final int MISS_TIMEOUT_TICKS = 100;
	public static final int MAX_LIFE_TICKS = 100;
	public static final int TARGET_LOCK_LIFETIME_TICKS = 200;
	public static final int FINAL_ANIMATION_TICKS = 35;
	public static final int CLEANUP_TICKS = 8;
	public static final int HARD_WORLD_LIFETIME_TICKS = 343;

	/**
	 * Label passed to JutsuCastContext.require when the cast context is validated.
	 */
	private static final String CONTROL_SOURCE = "senju_wood_dragon";
	/**
	 * One entry per owner UUID. It is a concurrent map, but trackActive still locks on it so that
	 * its read-check-put runs as one step. Entries leave only through releaseActive or the
	 * stale-entry path in hasActiveDragon.
	 */
	private static final Map<UUID, WoodDragonPlayerEntity> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();

	/**
	 * REJECTED leaves the primary pass unused. A defence that absorbs the hit and a landed hit
	 * both use it up.
	 */
	enum ContactOutcome {
		REJECTED(false),
		DEFENSE_CONSUMED(true),
		DAMAGE_ACCEPTED(true);

		private final boolean consumesPrimaryPass;

		ContactOutcome(boolean consumesPrimaryPass) {
			this.consumesPrimaryPass = consumesPrimaryPass;
		}

		boolean consumesPrimaryPass() {
			return consumesPrimaryPass;
		}
	}

	private WoodDragonPlayerCastHelper() {
	}

	/**
	 * Returns true only after the dragon exists, chakra is spent and the cooldown is set. Failure
	 * messages are suppressed for anchored, dead or spectating players and for an existing dragon,
	 * but not for a lack of chakra.
	 */
	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Hashirama Wood Dragon cast", CONTROL_SOURCE);
		ServerPlayerEntity player = castContext.getPlayer();
		if (DeepForestEmergenceCastHelper.isCastingAnchored(player) || !player.func_70089_S() || player.field_70128_L
				|| player.func_175149_v() || !(player.field_70170_p instanceof ServerWorld)
				|| WoodDragonPlayerEntity.TYPE == null) {
			castContext.suppressFailureMessage();
			return false;
		}
		// This runs before the chakra check, so a player who still has a dragon is silently
		// refused even when they have enough chakra.
		if (hasActiveDragon(player)) {
			castContext.suppressFailureMessage();
			return false;
		}
		if (!JutsuCombatService.hasMoveChakra(player, CHAKRA_COST, "Hashirama Wood Dragon affordability")) {
			return false;
		}

		ServerWorld world = (ServerWorld) player.field_70170_p;
		Vector3d look = LightningBallCastHelper.safeNormalize(player.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d rayStart = player.func_174824_e(1.0F);
		// May be null when nothing qualifies; spawn accepts a null target.
		LivingEntity target = findViewPriorityTarget(world, player, rayStart, look);
		// Mixes a random int with the entity id and the tick count, so two casts in the same tick
		// by different players still get different seeds.
		int visualSeed = player.func_70681_au().nextInt()
				^ (player.func_145782_y() * 73_471)
				^ (player.field_70173_aa * 193);
		WoodDragonPlayerEntity dragon = spawn(world, player, target, rayStart, look, visualSeed);
		if (dragon == null) {
			return false;
		}

		// Chakra is taken only after spawn succeeds, so a failed spawn costs nothing. If spending
		// fails despite the earlier affordability check, the already spawned dragon is discarded
		// before the exception propagates.
		if (!castContext.spendChakra(CHAKRA_COST)) {
			dragon.discardWithoutCastEffects();
			throw new IllegalStateException(
					"Wood Dragon chakra changed after an authoritative same-thread affordability check.");
		}
		dragon.commitSuccessfulCast();

		JutsuCombatService.setModernCooldownFixed(player, castContext.getSlot(),
				castContext.getRequirement(), COOLDOWN_TICKS);
		world.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(),
				player.func_226281_cx_(), SoundEvents.field_187525_aO, SoundCategory.PLAYERS, 0.70F,
				0.84F + world.field_73012_v.nextFloat() * 0.08F);
		return true;
	}

	/**
	 * Returns null on any failed precondition. A dragon that was already built is discarded rather
	 * than left half-registered.
	 */
	@Nullable
	static WoodDragonPlayerEntity spawn(ServerWorld world, ServerPlayerEntity owner, @Nullable LivingEntity target,
			Vector3d eyePosition, Vector3d direction, int visualSeed) {
		if (world == null || owner == null || eyePosition == null || direction == null || world.field_72995_K
				|| owner.field_70170_p != world || !owner.func_70089_S() || owner.field_70128_L) {
			return null;
		}
		if (target != null && (target.field_70170_p != world || !isUsableTarget(owner, target))) {
			return null;
		}

		Vector3d heading = LightningBallCastHelper.safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
		// Origin sits 1.10 blocks ahead of the eye and 0.28 lower. For example, an eye at (0, 65,
		// 0) with heading (0, 0, 1) gives (0, 64.72, 1.10).
		Vector3d origin = eyePosition.func_178787_e(heading.func_186678_a(1.10D))
				.func_72441_c(0.0D, -0.28D, 0.0D);
		WoodDragonPlayerEntity dragon = new WoodDragonPlayerEntity(WoodDragonPlayerEntity.TYPE, world);
		dragon.configure(owner, target, visualSeed, origin, heading);
		if (!dragon.hasInitialBodyClearance(world)) {
			dragon.discardWithoutCastEffects();
			return null;
		}
		if (!world.func_217376_c(dragon)) {
			dragon.discardWithoutCastEffects();
			return null;
		}
		// Fails when another live dragon for this owner in the same world is already tracked, even
		// though this one was already added to the world.
		if (!trackActive(owner, dragon)) {
			dragon.discardWithoutCastEffects();
			return null;
		}
		return dragon;
	}

	/**
	 * Makes two passes over the same candidates. The best DIRECT lock wins outright, and ASSISTED
	 * locks are considered only when no DIRECT lock exists. Each bounding box of a multipart
	 * entity is scored separately, and the lowest score by compareTo wins.
	 */
	@Nullable
	static LivingEntity findViewPriorityTarget(ServerWorld world, LivingEntity owner, Vector3d rayStart,
			Vector3d sampledDirection) {
		if (world == null || owner == null || rayStart == null || sampledDirection == null
				|| owner.field_70170_p != world) {
			return null;
		}

		Vector3d direction = ChidoriTechniqueSupport.safeNormalize(
				sampledDirection, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d rayEnd = rayStart.func_178787_e(direction.func_186678_a(TARGETING_RANGE));
		BlockRayTraceResult blockHit = world.func_217299_a(new RayTraceContext(rayStart, rayEnd,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
		// Position of the first block hit as a fraction along the ray, or infinity when the full
		// 64-block ray is clear; it is passed to every score.
		double blockFraction = blockHit != null && blockHit.func_216346_c() == RayTraceResult.Type.BLOCK
				? NamikazeKunaiSweepGeometry.fractionAlongSegment(
						rayStart, rayEnd, blockHit.func_216347_e())
				: Double.POSITIVE_INFINITY;
		// sin(35°) × 64 ≈ 36.7 blocks. The search box is the ray's bounding box grown by that much
		// on every side.
		double maximumAssistRadius = Math.sin(Math.toRadians(VIEW_LOCK_MAX_ANGLE_DEGREES))
				* TARGETING_RANGE;
		AxisAlignedBB search = new AxisAlignedBB(rayStart, rayEnd)
				.func_186662_g(maximumAssistRadius);
		List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(world, search,
				entity -> isUsableTarget(owner, entity));
		LivingEntity direct = null;
		NamikazeKunaiTargetingGeometry.LockScore directScore = null;
		for (LivingEntity candidate : candidates) {
			for (AxisAlignedBB surface : MultipartCombatTargets.bounds(candidate)) {
				// Movement-root entities are aimed at the centre of each box; other entities are
				// aimed at their eye position.
				Vector3d aimPoint = MultipartCombatTargets.isMovementRoot(candidate)
						? surface.func_189972_c()
						: candidate.func_174824_e(1.0F);
				NamikazeKunaiTargetingGeometry.LockScore score = NamikazeKunaiTargetingGeometry.score(rayStart,
						rayEnd, direction, surface, aimPoint, VIEW_LOCK_MAX_ANGLE_DEGREES,
						blockFraction, false, candidate.func_145782_y(), candidate.func_110124_au());
				if (score.getKind() == NamikazeKunaiTargetingGeometry.LockKind.DIRECT
						&& (directScore == null || score.compareTo(directScore) < 0)) {
					direct = candidate;
					directScore = score;
				}
			}
		}
		if (direct != null) {
			return direct;
		}

		LivingEntity assisted = null;
		NamikazeKunaiTargetingGeometry.LockScore assistedScore = null;
		for (LivingEntity candidate : candidates) {
			for (AxisAlignedBB surface : MultipartCombatTargets.bounds(candidate)) {
				Vector3d aimPoint = MultipartCombatTargets.isMovementRoot(candidate)
						? surface.func_189972_c()
						: candidate.func_174824_e(1.0F);
				// Unlike the direct pass, this pass raytraces a line-of-sight check for each aim
				// point. That cost is paid only when no direct lock was found.
				NamikazeKunaiTargetingGeometry.LockScore score = NamikazeKunaiTargetingGeometry.score(rayStart,
						rayEnd, direction, surface, aimPoint, VIEW_LOCK_MAX_ANGLE_DEGREES,
						blockFraction, hasClearTargetingLine(owner, rayStart, aimPoint),
						candidate.func_145782_y(), candidate.func_110124_au());
				if (score.getKind() == NamikazeKunaiTargetingGeometry.LockKind.ASSISTED
						&& (assistedScore == null || score.compareTo(assistedScore) < 0)) {
					assisted = candidate;
					assistedScore = score;
				}
			}
		}
		return assisted;
	}

	/**
	 * True when no block collider lies between the two points. Fluids are ignored, and the owner
	 * is the raytrace context entity.
	 */
	private static boolean hasClearTargetingLine(
			LivingEntity owner, Vector3d start, Vector3d end) {
		BlockRayTraceResult obstruction = owner.field_70170_p.func_217299_a(
				new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER,
						RayTraceContext.FluidMode.NONE, owner));
		return obstruction == null || obstruction.func_216346_c() != RayTraceResult.Type.BLOCK;
	}

	/**
	 * Any failed precondition, including a target that is no longer the locked one or an owner who
	 * has lost authorization, starts the dragon's cleanup and so ends its run.
	 */
	static ContactOutcome resolvePassContact(WoodDragonPlayerEntity dragon, ServerPlayerEntity owner,
			LivingEntity target, Vector3d contact, Vector3d travelDirection, int passOrdinal) {
		if (dragon == null || owner == null || target == null || contact == null || travelDirection == null
				|| dragon.field_70170_p.field_72995_K || !(dragon.field_70170_p instanceof ServerWorld)
				|| passOrdinal < 0 || passOrdinal >= PASS_COUNT || !dragon.isLockedTarget(target)
				|| !isOwnerStillAuthorized(owner) || !isUsableTarget(owner, target)) {
			if (dragon != null) {
				dragon.beginCleanup();
			}
			return ContactOutcome.REJECTED;
		}
		return resolveDamagingContact(dragon, owner, target, contact, travelDirection, passOrdinal);
	}

	/**
	 * Only for entities other than the locked target. A rejection here does not start cleanup, so
	 * the dragon keeps flying.
	 */
	static ContactOutcome resolveCollateralContact(WoodDragonPlayerEntity dragon, ServerPlayerEntity owner,
			LivingEntity target, Vector3d contact, Vector3d travelDirection, int passOrdinal) {
		if (dragon == null || owner == null || target == null || contact == null || travelDirection == null
				|| dragon.field_70170_p == null || dragon.field_70170_p.field_72995_K
				|| !(dragon.field_70170_p instanceof ServerWorld) || passOrdinal < 0
				|| passOrdinal >= PASS_COUNT || dragon.isLockedTarget(target)
				|| !isOwnerStillAuthorized(owner) || !isUsableTarget(owner, target)) {
			return ContactOutcome.REJECTED;
		}
		return resolveDamagingContact(dragon, owner, target, contact, travelDirection, passOrdinal);
	}

	/**
	 * The order matters: protecting mirrors absorb the hit first, then a hard-control
	 * interception, then the real attack. A native interception is reported as DEFENSE_CONSUMED
	 * before damage acceptance is considered.
	 */
	private static ContactOutcome resolveDamagingContact(WoodDragonPlayerEntity dragon,
			ServerPlayerEntity owner, LivingEntity target, Vector3d contact, Vector3d travelDirection,
			int passOrdinal) {
		ServerWorld world = (ServerWorld) dragon.field_70170_p;
		IceJutsuEntities.DemonicIceMirrorsEntity mirrors = protectingMirrors(target);
		if (mirrors != null) {
			// The mirrors take the full hit damage, and the pass counts as consumed only if they
			// accept it.
			return mirrors.func_70097_a(ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, owner),
					HIT_DAMAGE) ? ContactOutcome.DEFENSE_CONSUMED : ContactOutcome.REJECTED;
		}

		YamatoWoodClonePassiveSystem.HardControlInterception interception =
				YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(
						owner, target, REQUIREMENT_ID);
		if (interception.consumesControlAttempt()) {
			if (dragon.isTraceEnabled()) {
				dragon.traceDetail("contact target=" + target.func_110124_au() + " ordinal=" + passOrdinal
						+ " outcome=DEFENSE_CONSUMED control=" + interception);
			}
			return ContactOutcome.DEFENSE_CONSUMED;
		}

		DamageSource source = ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, owner);
		// Health and absorption snapshots let didLivingDamageLand tell whether the attack actually
		// reduced either value.
		float healthBefore = target.func_110143_aJ();
		float absorptionBefore = target.func_110139_bj();
		boolean attackReported = ShinobiDamageFeedbackAttribution.attack(
				owner, target, source, HIT_DAMAGE);
		boolean nativeDamageInterception =
				YamatoWoodClonePassiveSystem.consumeDamagingControlTransactionOutcome(
						target, source, REQUIREMENT_ID);
		boolean damageAccepted = WoodArmPullGeometry.wasDamageAccepted(
				attackReported, YamatoWoodClonePassiveSystem.didLivingDamageLand(
						healthBefore, absorptionBefore, target));
		if (dragon.isTraceEnabled()) {
			dragon.traceDetail("contact target=" + target.func_110124_au() + " ordinal=" + passOrdinal
					+ " attackReported=" + attackReported + " health="
					+ healthBefore + "->" + target.func_110143_aJ() + " absorption="
					+ absorptionBefore + "->" + target.func_110139_bj() + " nativeInterception="
					+ nativeDamageInterception + " damageAccepted=" + damageAccepted
					+ " alive=" + target.func_70089_S());
		}
		if (nativeDamageInterception) {
			return ContactOutcome.DEFENSE_CONSUMED;
		}
		if (!damageAccepted) {
			return ContactOutcome.REJECTED;
		}

		Vector3d direction = LightningBallCastHelper.safeNormalize(
				travelDirection, new Vector3d(0.0D, 0.0D, 1.0D));
		// The burst seed XORs the dragon's seed with the pass ordinal times a constant and the
		// rotated target UUID hash. This varies the effect per pass and per target.
		JutsuVisualBurstNetwork.send(world, 33, contact, direction,
				1.50F, 36, dragon.getVisualSeed() ^ (passOrdinal * 73_244_475)
						^ Integer.rotateLeft(target.func_110124_au().hashCode(), 13),
				96.0D);
		// Stun is attempted only when the target survived the hit.
		if (target.func_70089_S() && !target.field_70128_L) {
			CombatControlStatusSystem.tryFullStunFromAfterAcceptedHardControl(owner, target,
					FULL_STUN_TICKS, target.func_213303_ch(), REQUIREMENT_ID, source);
		}
		return ContactOutcome.DAMAGE_ACCEPTED;
	}

	/**
	 * A hostile impact must be legal directly, or legal against ice mirrors that currently protect
	 * this target.
	 */
	static boolean isUsableTarget(Entity owner, @Nullable LivingEntity target) {
		return owner != null && target != null && target.func_70089_S() && !target.field_70128_L
				&& !target.func_175149_v() && owner != target && owner.field_70170_p == target.field_70170_p
				&& JutsuRadialCombat.canAffectHostileTarget(owner, target)
				&& (YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, target)
					|| protectingMirrors(target) != null
						&& YamatoWoodClonePassiveSystem.isLegalHostileImpactOnIceMirrors(owner, target));
	}

	/**
	 * Server side only. Returns mirrors whose durable barrier damage is active and whose jutsu
	 * owner UUID equals the target's own UUID; otherwise null.
	 */
	@Nullable
	static IceJutsuEntities.DemonicIceMirrorsEntity protectingMirrors(@Nullable LivingEntity target) {
		if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
			return null;
		}
		IceJutsuEntities.DemonicIceMirrorsEntity mirrors =
				IceJutsuCastHelper.getProtectingDemonicIceMirrors(target);
		return mirrors != null && mirrors.isDurableBarrierDamageActive()
				&& target.func_110124_au().equals(mirrors.getJutsuOwnerUuid())
				? mirrors : null;
	}

	/**
	 * Repeats the checks of isUsableTarget in order and returns the reason for the first one that
	 * fails, or "valid" when all pass.
	 */
	static String targetInvalidity(Entity owner, @Nullable LivingEntity target) {
		if (target == null) {
			return "unresolved_or_disconnected";
		}
		if (!target.func_70089_S() || target.field_70128_L) {
			return "dead_or_removed";
		}
		if (target.func_175149_v()) {
			return "spectator";
		}
		if (owner == null || owner == target || owner.field_70170_p != target.field_70170_p) {
			return "owner_or_world_mismatch";
		}
		if (!JutsuRadialCombat.canAffectHostileTarget(owner, target)) {
			return "hostility_or_protection";
		}
		if (!YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, target)
				&& !(protectingMirrors(target) != null
						&& YamatoWoodClonePassiveSystem.isLegalHostileImpactOnIceMirrors(owner, target))) {
			return "pvp_or_native_protection";
		}
		return "valid";
	}

	/**
	 * Copy authority grants use at once. Otherwise every use unlock of the requirement must be
	 * held, and a null unlock or id fails. An empty unlock list passes, and a missing requirement
	 * fails.
	 */
	static boolean isOwnerStillAuthorized(ServerPlayerEntity owner) {
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
				|| !owner.func_70089_S() || owner.field_70128_L || owner.func_175149_v()
				|| owner.field_71135_a == null) {
			return false;
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(REQUIREMENT_ID);
		if (requirement == null) {
			return false;
		}
		if (JutsuCopyAuthority.grants(owner, REQUIREMENT_ID)) {
			return true;
		}
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			if (unlock == null || unlock.getId() == null
					|| !JutsuRequirementHelper.hasUnlock(owner, unlock.getId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Registers a dragon for its owner under the same rules as a fresh spawn.
	 */
	static boolean rebindActive(ServerPlayerEntity owner, WoodDragonPlayerEntity dragon) {
		return trackActive(owner, dragon);
	}

	/**
	 * The two-argument remove drops the entry only if it still maps to this dragon, so a newer
	 * dragon stays tracked.
	 */
	static void releaseActive(@Nullable UUID ownerId, WoodDragonPlayerEntity dragon) {
		if (ownerId != null && dragon != null) {
			ACTIVE_BY_OWNER.remove(ownerId, dragon);
		}
	}

	/**
	 * A tracked dragon counts only if it is not removed, has been added to its world, shares the
	 * owner's world and owner, and is the same instance the world returns for its UUID. It must
	 * also not be flagged for discard by its own guard.
	 */
	private static boolean hasActiveDragon(ServerPlayerEntity owner) {
		if (owner == null) {
			return false;
		}
		UUID ownerId = owner.func_110124_au();
		WoodDragonPlayerEntity active = ACTIVE_BY_OWNER.get(ownerId);
		if (active == null) {
			return false;
		}
		boolean liveWorldEntity = !active.field_70128_L && active.isAddedToWorld()
				&& active.field_70170_p == owner.field_70170_p
				&& active.isOwnedBy(owner)
				&& owner.field_70170_p instanceof ServerWorld
				&& ((ServerWorld) owner.field_70170_p).func_217461_a(active.func_110124_au()) == active;
		if (liveWorldEntity && !active.shouldDiscardFromActiveGuard(
				(ServerWorld) owner.field_70170_p)) {
			return true;
		}
		// Stale entry: drop the tracking and remove any leftover dragon in the owner's world.
		ACTIVE_BY_OWNER.remove(ownerId, active);
		// Only a dragon still present in the owner's current world is removed here; one left in
		// another world is only untracked.
		if (!active.field_70128_L && active.field_70170_p == owner.field_70170_p) {
			active.func_70106_y();
		}
		return false;
	}

	/**
	 * Returns true if this dragon is already tracked. A dragon that is removed, in another world
	 * or no longer owned by this owner is replaced; a live one is kept and false is returned.
	 */
	private static boolean trackActive(ServerPlayerEntity owner, WoodDragonPlayerEntity dragon) {
		if (owner == null || dragon == null || dragon.field_70128_L
				|| dragon.field_70170_p != owner.field_70170_p || !dragon.isOwnedBy(owner)) {
			return false;
		}
		UUID ownerId = owner.func_110124_au();
		synchronized (ACTIVE_BY_OWNER) {
			WoodDragonPlayerEntity active = ACTIVE_BY_OWNER.get(ownerId);
			if (active == dragon) {
				return true;
			}
			if (active == null || active.field_70128_L
					|| active.field_70170_p != owner.field_70170_p
					|| !active.isOwnedBy(owner)) {
				ACTIVE_BY_OWNER.put(ownerId, dragon);
				return true;
			}
			return false;
		}
	}
}
