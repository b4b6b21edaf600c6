/*
 * Runs the server-side casting for a smoke-form toggle and a smoke-fist strike, tracking the
 * active smoke entity by its entity id in the player's persistent NBT. A toggle either stops the
 * live form, or pays chakra, clears other active modes, spawns a new form entity and stores its
 * id. Lookups resolve that id against the world and drop the key once the entity is gone. Arming
 * the fist needs a live form that is not dissolving, pays chakra, then looks for an instant target
 * along the look ray and, failing that, in a cone. A stored value that is not numeric, or not
 * positive, raises an exception.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Optional;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class IburiJutsuCastHelper {
	public static final String SMOKE_FORM_REQUIREMENT_ID = "iburi_smoke_form";
	public static final String SMOKE_FIST_REQUIREMENT_ID = "iburi_smoke_fist";
	private static final String ACTIVE_SMOKE_FORM_KEY = "iceeramen_active_iburi_smoke_form";
	// NBT type id that matches any numeric tag
	private static final int TAG_ANY_NUMERIC = 99;
	private static final double SMOKE_FIST_INSTANT_RANGE = 5.0D;
	private static final double SMOKE_FIST_DIRECT_GROW = 0.8D;
	private static final double SMOKE_FIST_CONE_GROW = 1.4D;
	private static final double SMOKE_FIST_MAX_ANGLE = 0.82D;

	private IburiJutsuCastHelper() {
	}

	/**
	 * Acts as a toggle. With a form active it only asks it to stop (not forced) and returns that
	 * result without charging chakra. Otherwise chakra is spent before anything spawns, so a
	 * failed spend leaves no entity and no stored id.
	 */
	public static boolean toggleSmokeForm(JutsuCastContext ctx) {
		JutsuCastContext currentContext = JutsuCastContext.require(ctx, "Iburi Smoke Form cast", SMOKE_FORM_REQUIREMENT_ID);
		ServerPlayerEntity player = currentContext.getPlayer();
		IburiJutsuEntities.IburiSmokeFormEntity active = getActiveSmokeForm(player);
		if (active != null) {
			return active.requestStop(false);
		}
		if (!currentContext.spendChakra(currentContext.getRequirement().getChakraCost())) {
			return false;
		}
		// Other modes are cleared only after payment succeeds, so a cast that can't be paid leaves
		// them running.
		JutsuCombatService.clearOtherActiveModes(player, SMOKE_FORM_REQUIREMENT_ID);
		IburiJutsuEntities.IburiSmokeFormEntity entity = new IburiJutsuEntities.IburiSmokeFormEntity(IburiJutsuEntities.IBURI_SMOKE_FORM, player.field_70170_p);
		entity.configure(player, currentContext.getSlot(), currentContext.getRequirement().getId());
		player.field_70170_p.func_217376_c(entity);
		// The id is stored after the entity joins the world, and getActiveSmokeForm later resolves
		// it there.
		setActiveSmokeForm(player, entity);
		return true;
	}

	/**
	 * Fails without spending chakra when there is no live form, or when the fist is already armed
	 * or locked. The fist is armed before targeting, so if no instant target is in range it stays
	 * armed for the melee path in the status system. The cooldown is set on every successful arm,
	 * whether or not an instant hit landed.
	 */
	public static boolean armSmokeFist(JutsuCastContext ctx) {
		JutsuCastContext currentContext = JutsuCastContext.require(ctx, "Iburi Smoke Fist cast", SMOKE_FIST_REQUIREMENT_ID);
		ServerPlayerEntity player = currentContext.getPlayer();
		IburiJutsuEntities.IburiSmokeFormEntity smokeForm = getActiveSmokeForm(player);
		if (smokeForm == null || smokeForm.isDissolving() || smokeForm.isSmokeFistArmed() || smokeForm.isSmokeFistLocked()) {
			return false;
		}
		if (!currentContext.spendChakra(currentContext.getRequirement().getChakraCost())) {
			return false;
		}

		smokeForm.armSmokeFist();
		LivingEntity instantTarget = findSmokeFistTarget(player);
		// Damage applies only if the form accepts spending the fist on this target.
		if (instantTarget != null && smokeForm.consumeSmokeFist(instantTarget)) {
			applySmokeFistImpactDamage(player, instantTarget);
		}
		currentContext.setCooldown(currentContext.getRequirement().getCooldownTicks());
		return true;
	}

	/**
	 * Forced stop; returns false when no live form exists.
	 */
	public static boolean forceEndSmokeForm(ServerPlayerEntity player) {
		IburiJutsuEntities.IburiSmokeFormEntity active = getActiveSmokeForm(player);
		return active != null && active.requestStop(true);
	}

	/**
	 * Ends the form for a switch to another jutsu, except when the allowed id is the smoke form
	 * itself.
	 */
	public static boolean forceEndSmokeFormUnless(ServerPlayerEntity player, String allowedRequirementId) {
		if (SMOKE_FORM_REQUIREMENT_ID.equals(allowedRequirementId))
			return false;
		return forceEndSmokeForm(player);
	}

	/**
	 * Returns null for non-server players, a missing world, no stored id, or a dissolving form.
	 * When the stored id no longer resolves to a live smoke-form entity, the key is removed, so
	 * later lookups stop early at the zero check.
	 */
	public static IburiJutsuEntities.IburiSmokeFormEntity getActiveSmokeForm(LivingEntity player) {
		if (!(player instanceof ServerPlayerEntity serverPlayer) || player.field_70170_p == null)
			return null;
		int id = getStoredActiveSmokeFormId(serverPlayer, "Iburi Smoke Form active lookup");
		if (id == 0)
			return null;
		Entity entity = serverPlayer.field_70170_p.func_73045_a(id);
		// A dissolving but live form keeps its key; only a missing, dead or wrong-typed entity
		// clears it.
		if (entity instanceof IburiJutsuEntities.IburiSmokeFormEntity smokeForm && entity.func_70089_S()) {
			return smokeForm.isDissolving() ? null : smokeForm;
		}
		serverPlayer.getPersistentData().func_82580_o(ACTIVE_SMOKE_FORM_KEY);
		return null;
	}

	/**
	 * Removes the key only while it still points at this entity, so an old form cleaning up cannot
	 * erase the id of a newer one.
	 */
	static void clearSmokeForm(LivingEntity player, IburiJutsuEntities.IburiSmokeFormEntity smokeForm) {
		if (player instanceof ServerPlayerEntity serverPlayer && smokeForm != null
				&& getStoredActiveSmokeFormId(serverPlayer, "Iburi Smoke Form active state") == smokeForm.func_145782_y()) {
			serverPlayer.getPersistentData().func_82580_o(ACTIVE_SMOKE_FORM_KEY);
		}
	}

	private static void setActiveSmokeForm(ServerPlayerEntity player, IburiJutsuEntities.IburiSmokeFormEntity smokeForm) {
		requireServerPlayer(player, "Iburi Smoke Form active state");
		if (smokeForm == null)
			throw new IllegalArgumentException("Iburi Smoke Form active state requires a smoke entity.");
		setStoredActiveSmokeFormId(player, smokeForm.func_145782_y(), "Iburi Smoke Form active state");
	}

	/**
	 * Returns 0 as the "none" marker when the key is absent. A key that is present must be numeric
	 * and positive, or an IllegalStateException is raised instead of treating it as empty.
	 */
	private static int getStoredActiveSmokeFormId(ServerPlayerEntity player, String source) {
		requireServerPlayer(player, source);
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(ACTIVE_SMOKE_FORM_KEY))
			return 0;
		if (!data.func_150297_b(ACTIVE_SMOKE_FORM_KEY, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " must store a numeric entity id.");
		int entityId = data.func_74762_e(ACTIVE_SMOKE_FORM_KEY);
		if (entityId <= 0)
			throw new IllegalStateException(source + " contains invalid entity id " + entityId + ".");
		return entityId;
	}

	/**
	 * Rejects ids of 0 or below, which keeps 0 free as the absent marker the getter returns.
	 */
	private static void setStoredActiveSmokeFormId(ServerPlayerEntity player, int entityId, String source) {
		requireServerPlayer(player, source);
		if (entityId <= 0)
			throw new IllegalArgumentException(source + " requires a positive entity id, received " + entityId + ".");
		player.getPersistentData().func_74768_a(ACTIVE_SMOKE_FORM_KEY, entityId);
	}

	/**
	 * Also rejects client-side worlds, so every persistent-data read and write here happens on the
	 * server.
	 */
	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
			throw new IllegalArgumentException(source + " requires a server player with a world.");
	}

	/**
	 * Casts from 86% of eye height. A near-zero look vector returns no target before it is
	 * normalized. A hit from the direct ray search wins, and the cone search runs only when that
	 * finds nothing.
	 */
	private static LivingEntity findSmokeFistTarget(ServerPlayerEntity player) {
		requireServerPlayer(player, "Iburi Smoke Fist target lookup");
		if (!(player.field_70170_p instanceof ServerWorld world))
			return null;
		Vector3d origin = player.func_213303_ch().func_72441_c(0.0D, player.func_70047_e() * 0.86D, 0.0D);
		Vector3d look = player.func_70040_Z();
		if (look.func_189985_c() < 1.0E-5D)
			return null;
		look = look.func_72432_b();
		LivingEntity direct = findDirectSmokeFistTarget(world, player, origin, look);
		if (direct != null)
			return direct;
		return findConeSmokeFistTarget(world, player, origin, look);
	}

	/**
	 * Searches a box around the 5-block look segment, grown by 0.8. A candidate counts only if its
	 * bounding box, grown by 0.35, intersects the segment and it has a clear block line. The
	 * nearest intersection point wins, and bestDistance starts above the range so any hit within 5
	 * blocks replaces it.
	 */
	private static LivingEntity findDirectSmokeFistTarget(ServerWorld world, ServerPlayerEntity player, Vector3d origin, Vector3d look) {
		Vector3d end = origin.func_178787_e(look.func_186678_a(SMOKE_FIST_INSTANT_RANGE));
		AxisAlignedBB searchBox = new AxisAlignedBB(origin, end).func_186662_g(SMOKE_FIST_DIRECT_GROW);
		List<Entity> candidates = world.func_175674_a(player, searchBox, entity -> entity instanceof LivingEntity && IburiJutsuEntities.isValidTarget(player, (LivingEntity) entity));
		LivingEntity best = null;
		double bestDistance = SMOKE_FIST_INSTANT_RANGE + 1.0D;
		for (Entity candidate : candidates) {
			LivingEntity target = (LivingEntity) candidate;
			Optional<Vector3d> hit = target.func_174813_aQ().func_186662_g(0.35D).func_216365_b(origin, end);
			if (hit.isPresent() && hasSmokeFistLine(player, target)) {
				double distance = origin.func_72438_d(hit.get());
				if (distance < bestDistance) {
					bestDistance = distance;
					best = target;
				}
			}
		}
		return best;
	}

	/**
	 * Aims at a point 55% up each candidate and drops any beyond 5 blocks, at the origin, or
	 * blocked. The angle to the look direction is acos of the dot product of unit vectors, clamped
	 * to [-1, 1] against rounding. Candidates over 0.82 radians are skipped.
	 */
	private static LivingEntity findConeSmokeFistTarget(ServerWorld world, ServerPlayerEntity player, Vector3d origin, Vector3d look) {
		Vector3d end = origin.func_178787_e(look.func_186678_a(SMOKE_FIST_INSTANT_RANGE));
		AxisAlignedBB searchBox = new AxisAlignedBB(origin, end).func_186662_g(SMOKE_FIST_CONE_GROW);
		List<LivingEntity> candidates = world.func_175647_a(LivingEntity.class, searchBox, target -> IburiJutsuEntities.isValidTarget(player, target));
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity target : candidates) {
			Vector3d targetPoint = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55D, 0.0D);
			Vector3d fromPlayer = targetPoint.func_178788_d(origin);
			double distance = fromPlayer.func_72433_c();
			if (distance > SMOKE_FIST_INSTANT_RANGE || distance < 1.0E-5D || !hasSmokeFistLine(player, target))
				continue;
			double dot = look.func_72430_b(fromPlayer.func_186678_a(1.0D / distance));
			dot = Math.max(-1.0D, Math.min(1.0D, dot));
			double angle = Math.acos(dot);
			if (angle > SMOKE_FIST_MAX_ANGLE)
				continue;
			// Closer targets nearer the look direction score lower
			double score = distance + angle * 8.0D;
			// For example, a target 2 blocks away at 0.25 radians scores 2 + 2 = 4, while one 1
			// block away at 0.5 radians scores 1 + 4 = 5. The first is chosen.
			if (score < bestScore) {
				bestScore = score;
				best = target;
			}
		}
		return best;
	}

	/**
	 * Traces blocks by collision shape, ignoring fluids, from the cast origin to a point 58% up
	 * the target. The line counts as clear on a miss, or when the block hit lies within 1.1 blocks
	 * of that point (1.21 is 1.1 squared), so a block right at the target does not block it.
	 */
	private static boolean hasSmokeFistLine(ServerPlayerEntity player, LivingEntity target) {
		Vector3d origin = player.func_213303_ch().func_72441_c(0.0D, player.func_70047_e() * 0.86D, 0.0D);
		Vector3d targetPoint = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.58D, 0.0D);
		BlockRayTraceResult result = player.field_70170_p.func_217299_a(new RayTraceContext(origin, targetPoint, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
		return result == null || result.func_216346_c() == RayTraceResult.Type.MISS || result.func_216347_e().func_72436_e(targetPoint) <= 1.21D;
	}

	/**
	 * Zeroes the target's hurt-resistance ticks so the 12 damage lands even just after another
	 * hit. If the hit is refused, the previous value is restored.
	 */
	private static void applySmokeFistImpactDamage(ServerPlayerEntity player, LivingEntity target) {
		int previousInvulnerableTime = target.field_70172_ad;
		target.field_70172_ad = 0;
		boolean damaged = target.func_70097_a(ElementalJutsuDamage.iburiSmokeFist(player), 12.0F);
		if (!damaged) {
			target.field_70172_ad = previousInvulnerableTime;
		}
	}

	/**
	 * Resolves the saved id through the registry with an empty fallback, so an empty result means
	 * the id is not registered. A null or empty input and an unregistered id both throw.
	 */
	static String requireRequirementId(String requirementId, String source) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
		}
		String resolvedRequirementId = JutsuRequirementRegistry.resolveSavedRequirementId(requirementId, "");
		if (resolvedRequirementId.isEmpty()) {
			throw new IllegalStateException(source + " received unregistered jutsu requirement id " + requirementId + ".");
		}
		return resolvedRequirementId;
	}
}
