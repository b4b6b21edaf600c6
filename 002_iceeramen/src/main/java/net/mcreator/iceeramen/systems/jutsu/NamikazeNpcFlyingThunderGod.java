/*
 * Lets a shinobi NPC throw a homing kunai at a living target. When the kunai hits, the NPC jumps
 * to open ground behind the target, deals level-scaled damage and may stun it briefly. castNpc
 * gates on canCastNpc, aims, and spawns the projectile marked as NPC-cast and locked onto the
 * target; the throw sound plays only once the world has accepted the entity. The projectile later
 * calls resolveHit, which rechecks the caster and the locked target before using arrivalBehind and
 * face to place and turn the NPC.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcAimHelper;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Flying Thunder God kunai thrown by shinobi NPCs: the kunai homes on the target and the
 * caster teleports behind it on hit.
 */
public final class NamikazeNpcFlyingThunderGod {
	/**
	 * Passed as the technique key to the wood-clone interception check and to the stun call, so
	 * both treat this hit as the same jutsu.
	 */
	public static final String ID = "npc_flying_thunder_god";
	/**
	 * Base damage before NpcJutsuCaster.levelScale multiplies it in resolveHit.
	 */
	public static final float HIT_DAMAGE = 12.0F;
	public static final int STUN_TICKS = 10;
	public static final int COOLDOWN_TICKS = 260;
	/**
	 * Both range bounds are inclusive: a target exactly 4.0 or 24.0 blocks away still passes
	 * canCastNpc.
	 */
	public static final double MIN_RANGE = 4.0D;
	public static final double MAX_RANGE = 24.0D;
	/**
	 * Radius of the ring around the target on which arrival spots are tried.
	 */
	static final double ARRIVAL_DISTANCE = 2.2D;
	/**
	 * Offsets in degrees from the base angle, tried in this order: straight behind first, then
	 * alternating wider on each side, with the opposite side (180) as the last resort.
	 */
	private static final double[] ARRIVAL_ANGLES = {0.0D, 35.0D, -35.0D, 70.0D, -70.0D, 110.0D, -110.0D, 180.0D};

	private NamikazeNpcFlyingThunderGod() {
	}

	/**
	 * Any null argument, dead or removed entity, cross-world pair or missing projectile type
	 * returns false before distance is measured.
	 */
	public static boolean canCastNpc(@Nullable final ShinobiNpcEntity.CustomEntity npc, @Nullable final LivingEntity target) {
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld) || npc.field_70170_p.field_72995_K
				|| !npc.func_70089_S() || npc.field_70128_L || !target.func_70089_S() || target.field_70128_L
				|| target.field_70170_p != npc.field_70170_p || FlyingThunderGodKunaiProjectile.TYPE == null) {
			return false;
		}
		// A silenced or rooted NPC cannot start the throw, since the jutsu ends in a teleport.
		if (CombatControlStatusSystem.isJutsuSilenced(npc) || CombatControlStatusSystem.isMovementRooted(npc)) {
			return false;
		}
		// The target must be inside the range band, visible to the NPC and accepted by the shared
		// kunai target rules.
		final double distance = npc.func_70032_d(target);
		if (distance < MIN_RANGE || distance > MAX_RANGE || !npc.func_70635_at().func_75522_a(target)
				|| FlyingThunderGodKunaiCastHelper.isUsableTarget(npc, target) == false) {
			return false;
		}
		final ServerWorld level = (ServerWorld) npc.field_70170_p;
		// Only one NPC-cast kunai per caster may be in flight at a time.
		final boolean noneActive = level.func_217482_a(FlyingThunderGodKunaiProjectile.TYPE,
				projectile -> projectile instanceof FlyingThunderGodKunaiProjectile && !projectile.field_70128_L
						&& ((FlyingThunderGodKunaiProjectile) projectile).isNpcCast() && ((FlyingThunderGodKunaiProjectile) projectile).func_234616_v_() == npc)
				.isEmpty();
		return noneActive;
	}

	public static boolean castNpc(final ShinobiNpcEntity.CustomEntity npc, final LivingEntity target) {
		// Repeats the full eligibility check, so callers may invoke castNpc directly and read its
		// result.
		if (!canCastNpc(npc, target)) {
			return false;
		}
		final ServerWorld level = (ServerWorld) npc.field_70170_p;
		NpcAimHelper.aimAtTarget(npc, target);
		final Vector3d eye = npc.func_174824_e(1.0F);
		final Vector3d aimPoint = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55D, 0.0D);
		final Vector3d direction = LightningBallCastHelper.safeNormalize(aimPoint.func_178788_d(eye), npc.func_70040_Z());
		// Starts the kunai 0.72 blocks out along the aim direction and 0.12 blocks lower, so it
		// leaves near the eye line without spawning inside the caster.
		final Vector3d spawn = eye.func_178787_e(direction.func_186678_a(0.72D)).func_72441_c(0.0D, -0.12D, 0.0D);
		final FlyingThunderGodKunaiProjectile kunai = new FlyingThunderGodKunaiProjectile(FlyingThunderGodKunaiProjectile.TYPE, level);
		kunai.configure(npc);
		kunai.markNpcCast();
		kunai.func_70107_b(spawn.field_72450_a, spawn.field_72448_b, spawn.field_72449_c);
		kunai.func_70186_c(direction.field_72450_a, direction.field_72448_b, direction.field_72449_c, 2.6F, 0.0F);
		kunai.orientToward(direction, true);
		kunai.setHomingTarget(target);
		// If the world rejects the entity, the kunai is discarded and false is returned, so no
		// throw sound plays.
		if (!level.func_217376_c(kunai)) {
			kunai.func_70106_y();
			return false;
		}
		FlyingThunderGodKunaiCastHelper.playThrowSound(level, npc);
		return true;
	}

	/**
	 * Checked at impact, not at throw: a caster silenced or killed while the kunai flies gets no
	 * teleport or damage.
	 */
	static boolean isLiveCaster(@Nullable final FlyingThunderGodKunaiProjectile kunai, @Nullable final Entity caster) {
		return kunai != null && kunai.isNpcCast() && caster instanceof ShinobiNpcEntity.CustomEntity && caster.func_70089_S() && !caster.field_70128_L
				&& caster.field_70170_p == kunai.field_70170_p && !CombatControlStatusSystem.isJutsuSilenced((LivingEntity) caster);
	}

	/**
	 * Compares UUIDs, so the kunai resolves only on the entity it was homing on and not on
	 * anything else in its path.
	 */
	static boolean isLockedTarget(final FlyingThunderGodKunaiProjectile kunai, @Nullable final LivingEntity target) {
		return kunai != null && target != null && kunai.getHomingTargetUuid() != null && kunai.getHomingTargetUuid().equals(target.func_110124_au());
	}

	static void resolveHit(final FlyingThunderGodKunaiProjectile kunai, final LivingEntity target) {
		final Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(kunai);
		if (!isLiveCaster(kunai, owner) || !isLockedTarget(kunai, target) || FlyingThunderGodKunaiCastHelper.isUsableTarget(owner, target) == false) {
			kunai.func_70106_y();
			return;
		}
		final ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) owner;
		// A wood-clone interception that consumes the control attempt ends the hit here, with no
		// teleport and no damage.
		final YamatoWoodClonePassiveSystem.HardControlInterception interception = YamatoWoodClonePassiveSystem
				.tryInterceptDamagingJutsuHardControl(npc, target, ID);
		if (interception.consumesControlAttempt()) {
			kunai.func_70106_y();
			return;
		}
		// With no valid spot behind the target the NPC stays put, but the damage and stun below
		// still apply.
		final Vector3d arrival = arrivalBehind((ServerWorld) kunai.field_70170_p, npc, target);
		if (arrival != null) {
			npc.func_70634_a(arrival.field_72450_a, arrival.field_72448_b, arrival.field_72449_c);
			npc.field_70143_R = 0.0F;
			npc.func_213317_d(Vector3d.field_186680_a);
			npc.func_70661_as().func_75499_g();
			face(npc, target.func_213303_ch());
		}
		final DamageSource source = ElementalJutsuDamage.forRequirement("namikaze_flying_thunder_god_kunai", npc);
		// Health and absorption are recorded first so didLivingDamageLand can tell whether the
		// target actually lost either.
		final float beforeHealth = target.func_110143_aJ();
		final float beforeAbsorption = target.func_110139_bj();
		final boolean accepted = ShinobiDamageFeedbackAttribution.attack(npc, target, source,
				HIT_DAMAGE * NpcJutsuCaster.levelScale(npc));
		final boolean attributedDelta = YamatoWoodClonePassiveSystem.didLivingDamageLand(beforeHealth, beforeAbsorption, target);
		// The stun is attempted only when the damage counted and the target survived it.
		if (WoodArmPullGeometry.wasDamageAccepted(accepted, attributedDelta) && target.func_70089_S() && !target.field_70128_L) {
			CombatControlStatusSystem.tryFullStunFromAfterAcceptedHardControl(npc, target, STUN_TICKS, target.func_213303_ch(), ID, source);
		}
		kunai.func_70106_y();
	}

	@Nullable
	static Vector3d arrivalBehind(final ServerWorld level, final LivingEntity caster, final LivingEntity target) {
		final Vector3d look = target.func_70040_Z();
		// The base angle points opposite the target's horizontal look. If that look is almost
		// vertical (squared horizontal length under 0.0001), it points from the target toward the
		// caster instead.
		final double base = look.field_72450_a * look.field_72450_a + look.field_72449_c * look.field_72449_c < 0.0001D
				? Math.atan2(caster.func_226281_cx_() - target.func_226281_cx_(), caster.func_226277_ct_() - target.func_226277_ct_())
				: Math.atan2(-look.field_72449_c, -look.field_72450_a);
		final Vector3d eye = target.func_174824_e(1.0F);
		for (double offset : ARRIVAL_ANGLES) {
			final double angle = base + Math.toRadians(offset);
			// Candidate spot: with a base angle of 0 and an offset of 35°, it lies about 1.80
			// blocks along X and 1.26 along Z from the target.
			final Vector3d ground = NpcSubstitutionReaction.groundAt(level, target.func_226277_ct_() + Math.cos(angle) * ARRIVAL_DISTANCE,
					target.func_226278_cu_(), target.func_226281_cx_() + Math.sin(angle) * ARRIVAL_DISTANCE);
			// Rejects a spot with no ground found, ground more than 2.5 blocks above or below the
			// target, fluid at the spot, or a caster box that would collide there.
			if (ground == null || Math.abs(ground.field_72448_b - target.func_226278_cu_()) > 2.5D
					|| !level.func_204610_c(new BlockPos(ground)).func_206888_e()
					|| !level.func_226665_a__(caster, caster.func_174813_aQ().func_72317_d(ground.field_72450_a - caster.func_226277_ct_(),
							ground.field_72448_b - caster.func_226278_cu_(), ground.field_72449_c - caster.func_226281_cx_()))) {
				continue;
			}
			// The spot is accepted only if a ray from the target's eye to 1.2 blocks above the
			// ground meets no block collider.
			final BlockRayTraceResult wall = level.func_217299_a(new RayTraceContext(eye, ground.func_72441_c(0.0D, 1.2D, 0.0D),
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, target));
			if (wall == null || wall.func_216346_c() != RayTraceResult.Type.BLOCK) {
				return ground;
			}
		}
		// Every offset failed, so the caller skips the teleport.
		return null;
	}

	private static void face(final LivingEntity caster, final Vector3d point) {
		// Yaw comes from atan2 of the Z and X differences in degrees, minus 90. A point straight
		// along +Z gives 90 - 90 = 0.
		final float yaw = (float) (MathHelper.func_181159_b(point.field_72449_c - caster.func_226281_cx_(),
				point.field_72450_a - caster.func_226277_ct_()) * (180.0F / Math.PI)) - 90.0F;
		caster.field_70177_z = yaw;
		caster.field_70759_as = yaw;
		caster.field_70761_aq = yaw;
	}
}
