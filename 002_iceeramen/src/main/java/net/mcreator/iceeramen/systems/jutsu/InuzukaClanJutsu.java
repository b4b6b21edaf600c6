/*
 * Implements the casting rules for a group of techniques built around a summoned partner dog, plus
 * Forge event handlers that take the partner down again. Each cast method resolves a
 * JutsuCastContext, runs the shared canCast gate, checks affordability with hasMoveChakra, then
 * performs its action and spends chakra. Summon and Fang Over Fang start their action before
 * spending and undo it if the spend fails. Partner state lives in AkamaruPupEntity and is looked
 * up per owner through partnerOf; partnerBodies collects the pup's body and clone for techniques
 * that act on both. The subscribers call dismissAll on logout, death and dimension change, and the
 * world unload handler calls forgetWorld.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class InuzukaClanJutsu {
	public static final String CLAN_UNLOCK_ID = "iceeramen:inuzuka_clan";

	public static final String SUMMON_REQUIREMENT_ID = "inuzuka_clan_summon_akamaru";
	public static final String SUMMON_UNLOCK_ID = "iceeramen:inuzuka_clan_summon_akamaru_unlock";
	public static final String SUMMON_NAME = "Summon: Akamaru";
	public static final double SUMMON_CHAKRA_COST = 20.0D;
	/**
	 * Tick cooldowns: 100 after a summon, 40 after a recast dismisses the partner, and 1200 passed
	 * by onAkamaruFell; at 20 ticks per second these are 5, 2 and 60 seconds.
	 */
	public static final int SUMMON_COOLDOWN_TICKS = 100;
	public static final int DISMISS_COOLDOWN_TICKS = 40;
	public static final int FALLEN_COOLDOWN_TICKS = 1200;

	public static final String SOLDIER_PILL_REQUIREMENT_ID = "inuzuka_clan_akamaru_soldier_pill";
	public static final String SOLDIER_PILL_UNLOCK_ID = "iceeramen:inuzuka_clan_akamaru_soldier_pill_unlock";
	public static final String SOLDIER_PILL_NAME = "Soldier Pill (Akamaru)";
	public static final double SOLDIER_PILL_CHAKRA_COST = 40.0D;
	public static final int SOLDIER_PILL_COOLDOWN_TICKS = 900;
	public static final int ENRAGED_TICKS = 400;
	public static final float AKAMARU_MAX_HEALTH = 60.0F;
	public static final float AKAMARU_BITE_DAMAGE = 6.0F;
	public static final int AKAMARU_BITE_TICKS = 20;
	public static final double AKAMARU_SPEED = 0.36D;

	public static final String BEAST_CLONE_REQUIREMENT_ID = "inuzuka_clan_beast_human_clone";
	public static final String BEAST_CLONE_UNLOCK_ID = "iceeramen:inuzuka_clan_beast_human_clone_unlock";
	public static final String BEAST_CLONE_NAME = "Beast Human Clone";
	public static final double BEAST_CLONE_CHAKRA_COST = 60.0D;
	public static final int BEAST_CLONE_COOLDOWN_TICKS = 1500;
	public static final int BEAST_CLONE_TICKS = 600;
	public static final float BEAST_CLONE_MAX_HEALTH = 100.0F;
	public static final float BEAST_CLONE_HIT_DAMAGE = 7.0F;
	public static final int BEAST_CLONE_HIT_TICKS = 18;
	public static final double BEAST_CLONE_SPEED = 0.33D;

	public static final String FANG_REQUIREMENT_ID = "inuzuka_clan_fang_over_fang";
	public static final String FANG_UNLOCK_ID = "iceeramen:inuzuka_clan_fang_over_fang_unlock";
	public static final String FANG_NAME = "Fang Over Fang";
	public static final double FANG_CHAKRA_COST = 45.0D;
	public static final int FANG_COOLDOWN_TICKS = 240;
	public static final float FANG_HIT_DAMAGE = 14.0F;
	public static final float FANG_PARTNER_HIT_DAMAGE = 10.0F;
	public static final float FOUR_LEGS_FANG_MULTIPLIER = 1.3F;
	public static final double FANG_AIM_RANGE = 16.0D;

	public static final String FOUR_LEGS_REQUIREMENT_ID = "inuzuka_clan_four_legs";
	public static final String FOUR_LEGS_UNLOCK_ID = "iceeramen:inuzuka_clan_four_legs_unlock";
	public static final String FOUR_LEGS_NAME = "Beast Mimicry: Four Legs Technique";
	public static final double FOUR_LEGS_CHAKRA_COST = 50.0D;
	public static final int FOUR_LEGS_COOLDOWN_TICKS = 800;

	private InuzukaClanJutsu() {
	}

	/**
	 * Negative configured damage is floored to zero before the multiplier, so with beast mimicry a
	 * configured 14 becomes 18.2, a configured 10 becomes 13, and a configured -5 stays 0.
	 */
	public static float fangHitDamage(float configured, boolean beastMimicryActive) {
		float base = Math.max(0F, configured);
		return beastMimicryActive ? base * FOUR_LEGS_FANG_MULTIPLIER : base;
	}

	public static float beastCloneHealth() {
		return BEAST_CLONE_MAX_HEALTH;
	}

	/**
	 * Passes the flat distance to MathHelper with the bounds 3.5 and FANG_AIM_RANGE (16); aimPoint
	 * uses the result as its reach.
	 */
	public static double clampAimDistance(double flatDistance) {
		return MathHelper.func_151237_a(flatDistance, 3.5D, FANG_AIM_RANGE);
	}

	/**
	 * Acts as a toggle: recasting while a partner exists dismisses it and sets the 40-tick
	 * cooldown without any chakra check or spend. A new pup is summoned before chakra is spent, so
	 * a blocked spawn costs nothing.
	 */
	public static boolean castSummon(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, SUMMON_NAME, SUMMON_REQUIREMENT_ID);
		ServerPlayerEntity owner = cast.getPlayer();
		if (!canCast(owner, SUMMON_REQUIREMENT_ID)) {
			return false;
		}
		if (AkamaruPupEntity.partnerOf(owner) != null) {
			dismissAkamaru(owner);
			JutsuCombatService.setModernCooldownFixed(owner, cast.getSlot(), cast.getRequirement(),
					DISMISS_COOLDOWN_TICKS);
			return true;
		}
		if (!JutsuCombatService.hasMoveChakra(owner, SUMMON_CHAKRA_COST, "Summon: Akamaru affordability")) {
			return false;
		}
		AkamaruPupEntity pup = AkamaruPupEntity.summonPartner(owner);
		if (pup == null) {
			tell(owner, "There is no room for Akamaru here.");
			cast.suppressFailureMessage();
			return false;
		}
		// The pup is already in the world here, so a failed spend dismisses it again, with false
		// rather than the true that dismissAkamaru passes.
		if (!cast.spendChakra(SUMMON_CHAKRA_COST)) {
			pup.dismissPartner(false);
			return false;
		}
		cast.setCooldown(SUMMON_COOLDOWN_TICKS);
		return true;
	}

	/**
	 * Needs a live partner that passes canTakeSoldierPill. Chakra is spent before
	 * orderSoldierPill, so a successful spend is followed by the order with nothing left to undo.
	 */
	public static boolean castSoldierPill(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, SOLDIER_PILL_NAME, SOLDIER_PILL_REQUIREMENT_ID);
		ServerPlayerEntity owner = cast.getPlayer();
		if (!canCast(owner, SOLDIER_PILL_REQUIREMENT_ID)) {
			return false;
		}
		AkamaruPupEntity pup = AkamaruPupEntity.partnerOf(owner);
		if (pup == null) {
			tell(owner, "Summon Akamaru first.");
			cast.suppressFailureMessage();
			return false;
		}
		if (!pup.canTakeSoldierPill()) {
			tell(owner, "Akamaru has to be riding on your head for the soldier pill.");
			cast.suppressFailureMessage();
			return false;
		}
		if (!JutsuCombatService.hasMoveChakra(owner, SOLDIER_PILL_CHAKRA_COST, "Soldier Pill affordability")) {
			return false;
		}
		if (!cast.spendChakra(SOLDIER_PILL_CHAKRA_COST)) {
			return false;
		}
		pup.orderSoldierPill();
		cast.setCooldown(SOLDIER_PILL_COOLDOWN_TICKS);
		return true;
	}

	/**
	 * Same gate shape as the soldier pill: a partner must exist and pass canTransformForClone;
	 * chakra is spent before orderBeastClone and the 1500-tick cooldown.
	 */
	public static boolean castBeastHumanClone(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, BEAST_CLONE_NAME, BEAST_CLONE_REQUIREMENT_ID);
		ServerPlayerEntity owner = cast.getPlayer();
		if (!canCast(owner, BEAST_CLONE_REQUIREMENT_ID)) {
			return false;
		}
		AkamaruPupEntity pup = AkamaruPupEntity.partnerOf(owner);
		if (pup == null) {
			tell(owner, "Summon Akamaru first.");
			cast.suppressFailureMessage();
			return false;
		}
		if (!pup.canTransformForClone()) {
			tell(owner, "Akamaru is busy.");
			cast.suppressFailureMessage();
			return false;
		}
		if (!JutsuCombatService.hasMoveChakra(owner, BEAST_CLONE_CHAKRA_COST, "Beast Human Clone affordability")) {
			return false;
		}
		if (!cast.spendChakra(BEAST_CLONE_CHAKRA_COST)) {
			return false;
		}
		pup.orderBeastClone();
		cast.setCooldown(BEAST_CLONE_COOLDOWN_TICKS);
		return true;
	}

	/**
	 * A living target on the crosshair takes priority; only when lookTarget finds none is a ground
	 * point computed, so exactly one of target and point is non-null. The drill starts before
	 * chakra is spent, so a failed start costs nothing and a failed spend cancels the drill.
	 */
	public static boolean castFangOverFang(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, FANG_NAME, FANG_REQUIREMENT_ID);
		ServerPlayerEntity owner = cast.getPlayer();
		if (!canCast(owner, FANG_REQUIREMENT_ID)) {
			return false;
		}
		if (!FangOverFangDrill.canStartOwned(owner)) {
			tell(owner, "Fang Over Fang needs open air overhead (and no water or mount).");
			cast.suppressFailureMessage();
			return false;
		}
		if (!JutsuCombatService.hasMoveChakra(owner, FANG_CHAKRA_COST, "Fang Over Fang affordability")) {
			return false;
		}

		LivingEntity target = lookTarget(owner);
		Vector3d point = target == null ? aimPoint(owner) : null;
		if (!FangOverFangDrill.startOwned(owner, owner, target, point, 10, FANG_REQUIREMENT_ID,
				FANG_HIT_DAMAGE)) {
			return false;
		}
		if (!cast.spendChakra(FANG_CHAKRA_COST)) {
			FangOverFangDrill.cancelOwnedBy(owner, false);
			return false;
		}
		// The lockout is cleared again by onOwnerDrillEnded.
		JutsuLockoutSystem.activateJutsuLockout(owner, FANG_REQUIREMENT_ID, FANG_NAME);
		// side flips only when a twin drill actually starts, so with body and clone both starting
		// they get 1 and -1; a body that is not a MobEntity or fails to start keeps the current
		// side for the next one.
		int side = 1;
		for (LivingEntity partnerBody : partnerBodies(owner)) {
			if (partnerBody instanceof MobEntity && FangOverFangDrill.startTwin(
					(MobEntity) partnerBody, owner, side, FANG_REQUIREMENT_ID, FANG_PARTNER_HIT_DAMAGE)) {
				side = -side;
			}
		}
		cast.setCooldown(FANG_COOLDOWN_TICKS);
		return true;
	}

	/**
	 * Rejects a cast while the technique is already active. Chakra is spent before castOwned
	 * receives the owner and the current partner bodies.
	 */
	public static boolean castFourLegs(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, FOUR_LEGS_NAME, FOUR_LEGS_REQUIREMENT_ID);
		ServerPlayerEntity owner = cast.getPlayer();
		if (!canCast(owner, FOUR_LEGS_REQUIREMENT_ID)) {
			return false;
		}
		if (FourLegsTechnique.isActive(owner)) {
			tell(owner, "You are already running on all fours.");
			cast.suppressFailureMessage();
			return false;
		}
		if (!JutsuCombatService.hasMoveChakra(owner, FOUR_LEGS_CHAKRA_COST, "Four Legs affordability")) {
			return false;
		}
		if (!cast.spendChakra(FOUR_LEGS_CHAKRA_COST)) {
			return false;
		}
		if (!FourLegsTechnique.castOwned(owner, partnerBodies(owner))) {
			return false;
		}
		cast.setCooldown(FOUR_LEGS_COOLDOWN_TICKS);
		return true;
	}

	/**
	 * Copy authority grants access before the registry is consulted. Otherwise the requirement
	 * must be registered and every use unlock must be held; a requirement with no use unlocks
	 * passes.
	 */
	public static boolean isOwnerAuthorized(@Nullable ServerPlayerEntity owner, String requirementId) {
		if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.func_175149_v()
				|| owner.field_71135_a == null) {
			return false;
		}
		if (JutsuCopyAuthority.grants(owner, requirementId)) {
			return true;
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			return false;
		}
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			if (!JutsuRequirementHelper.hasUnlock(owner, unlock.getId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The && chain short-circuits with authorization first, so a null owner returns false before
	 * its world is read. The last check stops Fang Over Fang or any other technique here from
	 * being cast while the owner's own drill is running.
	 */
	private static boolean canCast(ServerPlayerEntity owner, String requirementId) {
		return isOwnerAuthorized(owner, requirementId)
				&& owner.field_70170_p instanceof ServerWorld
				&& !DeepForestEmergenceCastHelper.isCastingAnchored(owner)
				&& !CombatControlStatusSystem.isJutsuSilenced(owner)
				&& !JutsuCombatService.blocksJutsuForLiveExclusiveLockout(owner, requirementId)
				&& !ChidoriInputNetwork.hasActiveHeldTechnique(owner)
				&& !UzumakiJutsuEntities.hasActiveRasengan(owner)
				&& !FangOverFangDrill.isOwnerDrilling(owner);
	}

	/**
	 * Always returns a new list, empty when there is no partner, otherwise the body then the
	 * clone, whichever are non-null, so it holds at most two entries.
	 */
	public static List<LivingEntity> partnerBodies(@Nullable ServerPlayerEntity owner) {
		List<LivingEntity> out = new ArrayList<>();
		AkamaruPupEntity pup = AkamaruPupEntity.partnerOf(owner);
		if (pup == null) {
			return out;
		}
		LivingEntity body = pup.partnerBody();
		if (body != null) {
			out.add(body);
		}
		LivingEntity clone = pup.partnerClone();
		if (clone != null) {
			out.add(clone);
		}
		return out;
	}

	/** Living target along the owner's crosshair ray, within Fang Over Fang range. */
	@Nullable
	static LivingEntity lookTarget(ServerPlayerEntity owner) {
		World world = owner.field_70170_p;
		Vector3d eye = owner.func_174824_e(1F);
		Vector3d look = owner.func_70040_Z();
		// The ray reaches FANG_AIM_RANGE + 2, 18 blocks, and a block hit shortens it to the hit
		// location, so entities behind a wall are not picked.
		Vector3d end = eye.func_178787_e(look.func_186678_a(FANG_AIM_RANGE + 2D));
		BlockRayTraceResult block = world.func_217299_a(new RayTraceContext(eye, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
		Vector3d limit = block.func_216346_c() == RayTraceResult.Type.MISS ? end : block.func_216347_e();
		// The box is grown by 1.5 around the swept path so near misses still count; only entities
		// that InuzukaPartnerCombat.legalFor accepts can be hit.
		AxisAlignedBB sweep = owner.func_174813_aQ().func_216361_a(limit.func_178788_d(eye)).func_186662_g(1.5D);
		EntityRayTraceResult hit = ProjectileHelper.func_221269_a(world, owner, eye, limit, sweep,
				entity -> entity instanceof LivingEntity && InuzukaPartnerCombat.legalFor(owner, (LivingEntity) entity));
		if (hit == null || !(hit.func_216348_a() instanceof LivingEntity)) {
			return null;
		}
		LivingEntity target = (LivingEntity) hit.func_216348_a();
		// The flat distance from dx and dz must be at most 16 and the difference on the remaining
		// axis at most 5. Example: dx 12, dz 9 gives 15 and passes; dx 14, dz 9 gives about 16.64
		// and the target is dropped.
		double dx = target.func_226277_ct_() - owner.func_226277_ct_();
		double dz = target.func_226281_cx_() - owner.func_226281_cx_();
		return Math.sqrt(dx * dx + dz * dz) <= FANG_AIM_RANGE
				&& Math.abs(target.func_226278_cu_() - owner.func_226278_cu_()) <= 5D ? target : null;
	}

	/**
	 * A grounded point whose flat distance from the owner is clamped to the aim range, never the
	 * arbitrarily distant block struck by the caster's center ray.
	 */
	static Vector3d aimPoint(ServerPlayerEntity owner) {
		ServerWorld world = (ServerWorld) owner.field_70170_p;
		Vector3d eye = owner.func_174824_e(1F);
		Vector3d look = owner.func_70040_Z();
		BlockRayTraceResult block = world.func_217299_a(new RayTraceContext(eye,
				eye.func_178787_e(look.func_186678_a(FANG_AIM_RANGE)), RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, owner));
		// A miss falls back to the point 12 blocks along the look vector rather than the ray's
		// 16-block end.
		Vector3d spot = block.func_216346_c() == RayTraceResult.Type.MISS ? eye.func_178787_e(look.func_186678_a(12D))
				: block.func_216347_e();
		double dx = spot.field_72450_a - owner.func_226277_ct_();
		double dz = spot.field_72449_c - owner.func_226281_cx_();
		double flat = Math.sqrt(dx * dx + dz * dz);
		// When the spot is almost straight above or below the owner the flat direction has no
		// length, so a unit direction from the owner's yaw replaces it and flat is set to 1; this
		// also keeps the divisions below away from zero.
		if (flat < 0.001D) {
			dx = -MathHelper.func_76126_a(owner.field_70177_z * ((float) Math.PI / 180F));
			dz = MathHelper.func_76134_b(owner.field_70177_z * ((float) Math.PI / 180F));
			flat = 1D;
		}
		double reach = clampAimDistance(flat);
		// dx/flat and dz/flat form a unit direction, so the point lies reach blocks out along it.
		// Example: dx 3, dz 4 gives flat 5 and direction (0.6, 0.8); with reach r the point is
		// owner plus (0.6r, 0.8r).
		double x = owner.func_226277_ct_() + dx / flat * reach;
		double z = owner.func_226281_cx_() + dz / flat * reach;
		// The spot's height is bounded to within 3 of the owner before groundY searches for the
		// surface.
		double baseY = MathHelper.func_151237_a(spot.field_72448_b, owner.func_226278_cu_() - 3D,
				owner.func_226278_cu_() + 3D);
		return new Vector3d(x, AkamaruPupEntity.groundY(world, x, baseY, z), z);
	}

	static void tell(ServerPlayerEntity owner, String message) {
		owner.func_146105_b(new StringTextComponent(message), true);
	}

	/** Clears the Fang Over Fang lockout once the owner's drill has ended. */
	static void onOwnerDrillEnded(ServerPlayerEntity owner) {
		// Clears only when the active lockout is still Fang's, so a lockout belonging to another
		// requirement is left in place; client-side owners are ignored.
		if (owner != null && !owner.field_70170_p.field_72995_K
				&& FANG_REQUIREMENT_ID.equals(JutsuLockoutSystem.getActiveLockoutRequirement(owner))) {
			JutsuLockoutSystem.clearJutsuLockout(owner, FANG_REQUIREMENT_ID);
		}
	}

	/**
	 * Cancels with false, whereas dismissAll cancels with true.
	 */
	public static void interrupt(ServerPlayerEntity owner) {
		FangOverFangDrill.cancelOwnedBy(owner, false);
	}

	/**
	 * Does nothing when the owner has no partner.
	 */
	public static void dismissAkamaru(@Nullable ServerPlayerEntity owner) {
		AkamaruPupEntity pup = AkamaruPupEntity.partnerOf(owner);
		if (pup != null) {
			pup.dismissPartner(true);
		}
	}

	public static void dismissAll(@Nullable ServerPlayerEntity owner) {
		// Skipped for a null owner, a null world or the client side, so teardown only runs on the
		// server.
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K) {
			return;
		}
		// The owner's drill is cancelled before the partner is dismissed.
		FangOverFangDrill.cancelOwnedBy(owner, true);
		dismissAkamaru(owner);
		InuzukaNinkenSenses.clear(owner);
		FourLegsTechnique.forceEnd(owner);
	}

	/**
	 * Uses the Minimum cooldown variant with 1200 ticks for the summon requirement, addressed by
	 * id because no cast context exists here.
	 */
	static void onAkamaruFell(@Nullable ServerPlayerEntity owner) {
		if (owner == null || owner.field_70170_p.field_72995_K) {
			return;
		}
		tell(owner, "Akamaru is hurt and has gone home.");
		JutsuCombatService.setModernRequirementCooldownFixedMinimum(owner, SUMMON_REQUIREMENT_ID,
				FALLEN_COOLDOWN_TICKS);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs in the END phase for server players, once every 20 ticks (ticks 0, 20, 40 ...), and
		// only while senses report a pace; senses are cleared once the partner is gone.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)
				|| event.player.field_70173_aa % 20 != 0
				|| !InuzukaNinkenSenses.hasPace((ServerPlayerEntity) event.player)) {
			return;
		}
		if (AkamaruPupEntity.partnerOf((ServerPlayerEntity) event.player) == null) {
			InuzukaNinkenSenses.clear((ServerPlayerEntity) event.player);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			dismissAll((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		// livePartner is used instead of partnerOf, and the old pup is dismissed with false before
		// dismissAll runs, which would otherwise dismiss it with true.
		AkamaruPupEntity old = AkamaruPupEntity.livePartner(player.func_110124_au());
		if (old != null) {
			old.dismissPartner(false);
		}
		dismissAll(player);
		// The player is re-summoned a partner only if one existed before the move and summon is
		// still authorized; no chakra or cooldown is applied and a null result is ignored.
		if (old != null && isOwnerAuthorized(player, SUMMON_REQUIREMENT_ID)) {
			AkamaruPupEntity.summonPartner(player);
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		Entity entity = event.getEntityLiving();
		// A death event already cancelled by another handler leaves the partner and techniques in
		// place.
		if (entity instanceof ServerPlayerEntity && !event.isCanceled()) {
			dismissAll((ServerPlayerEntity) entity);
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Only server-side worlds are forgotten; client world unloads are ignored.
		if (event.getWorld() instanceof World && !((World) event.getWorld()).field_72995_K) {
			AkamaruPupEntity.forgetWorld((World) event.getWorld());
		}
	}
}
