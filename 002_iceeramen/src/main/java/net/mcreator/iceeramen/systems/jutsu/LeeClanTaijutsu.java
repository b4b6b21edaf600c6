/*
 * Runs the four Lee clan casts on the server, plus the hooks that Rock Lee's scripted strikes call
 * back into. Each cast takes the same path. It validates the context, then passes canStart, a
 * chakra affordability check and its move-specific checks. It then starts the strike through
 * RockLeeTaijutsu and spends chakra, cancelling the script if spending fails; only after both
 * succeed does it set the lockout and cooldown. Front and Reverse Lotus hold a jutsu lockout while
 * their script runs, which onScriptEnded releases and isStaleLockout can detect as outdated.
 * Logout and dimension change cancel any running script.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lee clan taijutsu casts, built on Rock Lee's scripted strikes.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class LeeClanTaijutsu {
	/** Maximum angular deviation accepted by Front Lotus / Reverse Lotus aim assist. */
	private static final double ASSIST_CONE_DEGREES = 12.0;

	private LeeClanTaijutsu() {
	}

	public static boolean castLeafHurricane(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, "Leaf Hurricane", LeeClanMath.LEAF_HURRICANE_ID);
		ServerPlayerEntity player = cast.getPlayer();
		if (!canStart(player, LeeClanMath.LEAF_HURRICANE_ID)
				|| !JutsuCombatService.hasMoveChakra(player, LeeClanMath.LEAF_HURRICANE_CHAKRA, "Leaf Hurricane affordability"))
			return false;
		// The strike starts before chakra is spent, so a refused start costs nothing. If spending
		// then fails, the script is cancelled so the move never runs for free, and the cooldown is
		// set only when both steps succeed.
		if (!RockLeeTaijutsu.castPlayerLeafHurricane(player, LeeClanMath.LEAF_HURRICANE_ID, LeeClanMath.LEAF_HURRICANE_DAMAGE))
			return false;
		if (!cast.spendChakra(LeeClanMath.LEAF_HURRICANE_CHAKRA)) {
			RockLeeTaijutsu.cancelPlayerScript(player);
			return false;
		}
		cast.setCooldown(LeeClanMath.LEAF_HURRICANE_COOLDOWN_TICKS);
		return true;
	}

	public static boolean castWeightsOff(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, "Weights Off", LeeClanMath.WEIGHTS_OFF_ID);
		ServerPlayerEntity player = cast.getPlayer();
		if (!canStart(player, LeeClanMath.WEIGHTS_OFF_ID)
				|| !JutsuCombatService.hasMoveChakra(player, LeeClanMath.WEIGHTS_OFF_CHAKRA, "Weights Off affordability"))
			return false;
		// Weights Off is refused while the player is airborne.
		if (!player.func_233570_aj_()) {
			fail(cast, player, "Plant your feet to take the weights off.");
			return false;
		}
		if (!RockLeeTaijutsu.castPlayerWeightsOff(player, LeeClanMath.WEIGHTS_OFF_ID))
			return false;
		if (!cast.spendChakra(LeeClanMath.WEIGHTS_OFF_CHAKRA)) {
			RockLeeTaijutsu.cancelPlayerScript(player);
			return false;
		}
		cast.setCooldown(LeeClanMath.WEIGHTS_OFF_COOLDOWN_TICKS);
		return true;
	}

	public static boolean castFrontLotus(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, "Front Lotus", LeeClanMath.FRONT_LOTUS_ID);
		ServerPlayerEntity player = cast.getPlayer();
		if (!canStart(player, LeeClanMath.FRONT_LOTUS_ID)
				|| !JutsuCombatService.hasMoveChakra(player, LeeClanMath.FRONT_LOTUS_CHAKRA, "Front Lotus affordability"))
			return false;
		// Unlike Leaf Hurricane, this move needs a target and a placement check before the script
		// starts, and each refusal is reported through fail.
		LivingEntity target = acquireTarget(player, LeeClanMath.FRONT_LOTUS_RANGE);
		if (target == null) {
			fail(cast, player, "Front Lotus: no enemy in sight within " + (int) LeeClanMath.FRONT_LOTUS_RANGE + " blocks.");
			return false;
		}
		if (!RockLeeTaijutsu.canPlayerFrontLotus(player, target)) {
			fail(cast, player, "Front Lotus needs a grounded target with open sky above it.");
			return false;
		}
		if (!RockLeeTaijutsu.castPlayerFrontLotus(player, target, LeeClanMath.FRONT_LOTUS_ID, LeeClanMath.FRONT_LOTUS_LAUNCH_DAMAGE, LeeClanMath.FRONT_LOTUS_SLAM_DAMAGE))
			return false;
		if (!cast.spendChakra(LeeClanMath.FRONT_LOTUS_CHAKRA)) {
			RockLeeTaijutsu.cancelPlayerScript(player);
			return false;
		}
		// The lockout is set only after chakra is spent, so a cancelled cast never leaves one
		// behind; onScriptEnded releases it when the strike finishes.
		JutsuLockoutSystem.activateJutsuLockout(player, LeeClanMath.FRONT_LOTUS_ID, "Front Lotus");
		cast.setCooldown(LeeClanMath.FRONT_LOTUS_COOLDOWN_TICKS);
		return true;
	}

	public static boolean castReverseLotus(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, "Reverse Lotus", LeeClanMath.REVERSE_LOTUS_ID);
		ServerPlayerEntity player = cast.getPlayer();
		// The gate check runs before authorization and chakra, so a player without the Gate of
		// Life open sees this message even if other checks would also fail.
		if (!LeeClanMath.reverseLotusAllowed(LeeEightGatesSystem.openGate(player))) {
			fail(cast, player, "Reverse Lotus can only be used while the Gate of Life (third gate) is open.");
			return false;
		}
		if (!canStart(player, LeeClanMath.REVERSE_LOTUS_ID)
				|| !JutsuCombatService.hasMoveChakra(player, LeeClanMath.REVERSE_LOTUS_CHAKRA, "Reverse Lotus affordability"))
			return false;
		LivingEntity target = acquireTarget(player, LeeClanMath.REVERSE_LOTUS_RANGE);
		if (target == null) {
			fail(cast, player, "Reverse Lotus: no enemy in sight within " + (int) LeeClanMath.REVERSE_LOTUS_RANGE + " blocks.");
			return false;
		}
		if (!RockLeeTaijutsu.canPlayerReverseLotus(player, target)) {
			fail(cast, player, "Reverse Lotus needs a grounded target with open sky above it.");
			return false;
		}
		if (!RockLeeTaijutsu.castPlayerReverseLotus(player, target, LeeClanMath.REVERSE_LOTUS_ID,
				LeeClanMath.REVERSE_LOTUS_STRIKE_DAMAGE, LeeClanMath.REVERSE_LOTUS_SLAM_DAMAGE))
			return false;
		if (!cast.spendChakra(LeeClanMath.REVERSE_LOTUS_CHAKRA)) {
			RockLeeTaijutsu.cancelPlayerScript(player);
			return false;
		}
		JutsuLockoutSystem.activateJutsuLockout(player, LeeClanMath.REVERSE_LOTUS_ID, "Reverse Lotus");
		cast.setCooldown(LeeClanMath.REVERSE_LOTUS_COOLDOWN_TICKS);
		return true;
	}

	private static boolean canStart(ServerPlayerEntity player, String requirementId) {
		// Checks short-circuit in order: authorization first, then each blocking state (anchored
		// cast, silence, exclusive lockout, held Chidori, active Rasengan). The last check is
		// whether Rock Lee's script system is ready for this player.
		return isOwnerAuthorized(player, requirementId)
				&& !DeepForestEmergenceCastHelper.isCastingAnchored(player)
				&& !CombatControlStatusSystem.isJutsuSilenced(player)
				&& !JutsuCombatService.blocksJutsuForLiveExclusiveLockout(player, requirementId)
				&& !ChidoriInputNetwork.hasActiveHeldTechnique(player)
				&& !UzumakiJutsuEntities.hasActiveRasengan(player)
				&& RockLeeTaijutsu.readyPlayer(player);
	}

	/** Natural unlocks and Copy-Jutsu use grants authorize an active cast. */
	static boolean isOwnerAuthorized(@Nullable LivingEntity owner, String requirementId) {
		// Rejects anything but a server player who is alive, not removed, not a spectator and
		// still has a network connection.
		if (!(owner instanceof ServerPlayerEntity) || !owner.func_70089_S() || owner.field_70128_L || owner.func_175149_v()
				|| ((ServerPlayerEntity) owner).field_71135_a == null)
			return false;
		// A Copy-Jutsu grant authorizes the cast without checking the requirement's unlocks.
		if (JutsuCopyAuthority.grants(owner, requirementId))
			return true;
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null)
			return false;
		// Every use unlock must be held. A requirement with none listed passes, while an
		// unregistered id has already failed above.
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks())
			if (!JutsuRequirementHelper.hasUnlock(owner, unlock.getId()))
				return false;
		return true;
	}

	/** Crosshair entity first; otherwise the best living target inside a small view cone. */
	@Nullable
	static LivingEntity acquireTarget(ServerPlayerEntity player, double range) {
		LivingEntity direct = RinneganJutsuCastHelper.findLookTarget(player, range);
		// A hittable entity under the crosshair wins outright, and the cone search is skipped.
		if (direct != null && direct != player && RockLeeTaijutsu.canHit(player, direct))
			return direct;

		Vector3d eye = player.func_174824_e(1.0f);
		Vector3d look = player.func_70040_Z();
		// cos(12°) ≈ 0.978 is the lowest dot product accepted.
		double minDot = Math.cos(Math.toRadians(ASSIST_CONE_DEGREES));
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		AxisAlignedBB box = player.func_174813_aQ().func_186662_g(range);
		for (LivingEntity candidate : MultipartCombatTargets.livingEntities(player.field_70170_p, box,
				entity -> entity != player && entity.func_70089_S() && RockLeeTaijutsu.canHit(player, entity))) {
			// Aims at 55 % of the candidate's height, measured from the player's eye.
			Vector3d to = candidate.func_213303_ch().func_72441_c(0.0, candidate.func_213302_cg() * 0.55, 0.0).func_178788_d(eye);
			double distance = Math.sqrt(to.func_189985_c());
			// Near-zero distances are skipped so the normalising division below never divides by
			// zero. The range is stretched by half the candidate's width, so wide entities at the
			// edge still count.
			if (distance < 0.001 || distance > range + candidate.func_213311_cf() * 0.5)
				continue;
			double dot = to.func_186678_a(1.0 / distance).func_72430_b(look);
			if (dot < minDot || !player.func_70685_l(candidate))
				continue;
			// The 40 weight lets angle outweigh distance. With range 11, dot 0.99 at distance 5
			// scores 0.4 + 0.45 = 0.85 and beats dot 1.0 at distance 10, which scores 0.91.
			double score = (1.0 - dot) * 40.0 + distance / range;
			if (score < bestScore) {
				best = candidate;
				bestScore = score;
			}
		}
		return best;
	}

	private static void fail(JutsuCastContext cast, ServerPlayerEntity player, String message) {
		// Shows the message on the action bar, then suppresses the context's own failure message
		// so the player sees only one.
		player.func_146105_b(new StringTextComponent(message), true);
		cast.suppressFailureMessage();
	}

	static void applyWeightsOffBuff(ServerPlayerEntity player) {
		LeeEightGatesSystem.applyWeightsOff(player);
	}

	/** Front Lotus self-cost (5 % of max health), taken as silent health loss. */
	static void payFrontLotusCost(ServerPlayerEntity player) {
		LeeEightGatesSystem.silentHealthLoss(player, LeeClanMath.costedHealth(
				player.func_110143_aJ(), player.func_110138_aP(), LeeClanMath.FRONT_LOTUS_SELF_COST));
	}

	/** Reverse Lotus payment, the gate shutting down, and the exhaustion slow. */
	static void afterReverseLotus(ServerPlayerEntity player) {
		// A dead player pays nothing and keeps the gate state unchanged.
		if (!player.func_70089_S())
			return;
		// Takes 15 % of max health first, then closes the gate, then applies a 0.30 slow for
		// REVERSE_LOTUS_EXHAUSTION_TICKS (60 ticks).
		LeeEightGatesSystem.silentHealthLoss(player, LeeClanMath.costedHealth(
				player.func_110143_aJ(), player.func_110138_aP(), LeeClanMath.REVERSE_LOTUS_SELF_COST));
		LeeEightGatesSystem.closeAfterReverseLotus(player);
		MovementSlowCoordinator.apply(player, "lee_reverse_lotus_exhaustion", 0.30, LeeClanMath.REVERSE_LOTUS_EXHAUSTION_TICKS);
	}

	/** A bounds-checked, collision-checked blink. */
	static boolean blink(ServerPlayerEntity player, Vector3d to) {
		Vector3d from = player.func_213303_ch();
		// Shifts the bounding box by the same offset, so collision is tested at the destination.
		AxisAlignedBB moved = player.func_174813_aQ().func_191194_a(to.func_178788_d(from));
		// Returns false without moving unless the destination chunk is loaded, inside the world
		// border and free of collisions.
		if (!player.field_70170_p.func_175667_e(new BlockPos(to))
				|| !player.field_70170_p.func_175723_af().func_177746_a(new BlockPos(to))
				|| !player.field_70170_p.func_226665_a__(player, moved))
			return false;
		// Resets fall distance so the teleport does not carry an earlier fall into landing damage.
		player.field_70143_R = 0.0f;
		player.func_70634_a(to.field_72450_a, to.field_72448_b, to.field_72449_c);
		return true;
	}

	/** Clears the Front/Reverse Lotus lockout when its script ends. */
	static void onScriptEnded(ServerPlayerEntity player, @Nullable String requirementId) {
		// Any other id, including null, leaves lockouts untouched.
		if (LeeClanMath.FRONT_LOTUS_ID.equals(requirementId) || LeeClanMath.REVERSE_LOTUS_ID.equals(requirementId))
			JutsuLockoutSystem.clearJutsuLockout(player, requirementId);
	}

	public static boolean isStaleLockout(ServerPlayerEntity player, String activeRequirement) {
		// True when a lotus lockout is active but the player's running script belongs to another
		// requirement or to none. A null activeRequirement gives false, because equals is called
		// on the constants first and the last check is never reached.
		return (LeeClanMath.FRONT_LOTUS_ID.equals(activeRequirement)
				|| LeeClanMath.REVERSE_LOTUS_ID.equals(activeRequirement))
				&& !activeRequirement.equals(RockLeeTaijutsu.playerScriptRequirement(player));
	}

	public static void interrupt(ServerPlayerEntity player) {
		RockLeeTaijutsu.cancelPlayerScript(player);
	}

	public static void forceEnd(ServerPlayerEntity player) {
		// Unlike interrupt, this also clears the Weights Off buff.
		RockLeeTaijutsu.cancelPlayerScript(player);
		LeeEightGatesSystem.clearWeightsOff(player);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Players that are not server players are ignored.
		if (!(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		RockLeeTaijutsu.cancelPlayerScript((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		RockLeeTaijutsu.cancelPlayerScript((ServerPlayerEntity) event.getPlayer());
	}
}
