/*
 * Carries out NPC jutsu on the server. The public cast entry gets a definition, either by loadout
 * key through NpcJutsuRegistry or passed in directly, then checks the caster and target, aims the
 * caster, and hands off to the definition. The other public methods have the same (world, caster,
 * target) shape as NpcJutsuDefinition.CastAction. Most of them add self-buffs, repositioning or
 * particles around the shared strike helper, which deals damage scaled by levelScale and can apply
 * a named status. Others hand off entirely to the Chidori, static force, rock armor or radial
 * explosion systems. closeDistance teleports the caster next to the target, so the melee
 * techniques move the NPC as a side effect.
 */
package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.particle.WindAirPuffParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.jutsu.StaticForceCastHelper;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.RockArmorSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.LivingEntity;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class NpcJutsuCaster {
	/**
	 * Fraction of damage added for each NPC level above 1. See levelScale for a worked value.
	 */
	private static final double LEVEL_DAMAGE_BONUS_PER_LEVEL = 0.018D;
	/**
	 * These Chidori values are passed straight to ChidoriJutsuCastHelper. Only the damage is
	 * multiplied by levelScale, and the cooldown and recovery ticks are not scaled.
	 */
	public static final float CHIDORI_BASE_DAMAGE = 7.2f;
	public static final int CHIDORI_COOLDOWN_TICKS = 130;
	public static final int CHIDORI_RECOVERY_TICKS = 34;

	private NpcJutsuCaster() {
	}

	/**
	 * Resolves the loadout key with NpcJutsuRegistry.require and then delegates to the definition
	 * overload.
	 */
	public static boolean cast(ShinobiNpcEntity.CustomEntity caster, LivingEntity target, String loadoutKey) {
		NpcJutsuDefinition definition = NpcJutsuRegistry.require(loadoutKey, "NPC jutsu cast loadout");
		return cast(caster, target, definition);
	}

	/**
	 * Returns false with no side effects when either entity is dead or removed, when the two are
	 * in different worlds, or when friendly-fire rules block the pair. A null definition or a
	 * caster that is not on the server throws instead.
	 */
	public static boolean cast(
			ShinobiNpcEntity.CustomEntity caster,
			LivingEntity target,
			NpcJutsuDefinition definition) {
		if (definition == null) {
			throw new IllegalStateException("Cannot cast a missing NPC jutsu definition.");
		}
		requireServerNpc(caster, "NPC jutsu cast");
		if (!caster.func_70089_S() || caster.field_70128_L || target == null || !target.func_70089_S()
				|| target.field_70128_L || target.field_70170_p != caster.field_70170_p
				|| ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(caster, target)) {
			return false;
		}
		// A rooted or silenced caster also has its navigation stopped and its motion set to zero.
		// It halts in place instead of pathing on toward the target while it cannot cast.
		if (CombatControlStatusSystem.isMovementRooted(caster)
				|| CombatControlStatusSystem.isJutsuSilenced(caster)) {
			caster.func_70661_as().func_75499_g();
			caster.func_213317_d(Vector3d.field_186680_a);
			return false;
		}
		// Aiming happens before the definition runs, so any action that reads the caster's facing
		// sees it pointed at the target.
		NpcAimHelper.aimAtTarget(caster, target);
		// The end call sits in finally and runs only when begin returned true, so the Itachi night
		// cast state is released even if the action throws. The ServerWorld cast below depends on
		// requireServerNpc having already rejected client and non-server worlds.
		boolean privateItachiCast = ClanMissionSystem.beginItachiNightJutsuCast(caster);
		try {
			return definition.cast((ServerWorld) caster.field_70170_p, caster, target);
		} finally {
			if (privateItachiCast) {
				ClanMissionSystem.endItachiNightJutsuCast();
			}
		}
	}

	/**
	 * Teleports the caster to 1.45 blocks from the target and spawns impact puffs at chest height.
	 * It then deals 3.2 damage, scaled by level, with no status.
	 */
	public static boolean meleeStrike(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		closeDistance(caster, target, 1.45D);
		spawnMeleeImpact(world, target, 0x70E8F8FF, 0.16F);
		return strike(world, caster, target, 3.2f, null, "", 0, 0);
	}

	/**
	 * The wide particle cloud is only visual. The slow itself comes from strike's movement_slow
	 * status: 100 ticks at amplifier 1.
	 */
	public static boolean mistSlow(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		world.func_195598_a(ParticleTypes.field_197613_f, target.func_226277_ct_(), target.func_226278_cu_() + 1.0D,
				target.func_226281_cx_(), 35, 1.8D, 0.45D, 1.8D, 0.02D);
		return strike(world, caster, target, 3.8f, ParticleTypes.field_218422_X,
				"movement_slow", 100, 1);
	}

	public static boolean staticForce(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		return StaticForceCastHelper.castNpc(world, caster, target);
	}

	public static boolean rockArmor(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		// If RockArmorSystem refuses to activate, the method returns false and spawns no
		// particles.
		if (!RockArmorSystem.activate(caster, 120)) {
			return false;
		}
		world.func_195598_a(ParticleTypes.field_197614_g, caster.func_226277_ct_(), caster.func_226278_cu_() + 1.0D,
				caster.func_226281_cx_(), 24, 0.50D, 0.80D, 0.50D, 0.03D);
		return true;
	}

	public static boolean fourLegsTechnique(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		// The caster is buffed before it closes in and strikes.
		StatusController.applyMovementSpeed(caster, 130, 1, "npc_four_legs");
		StatusController.applyStrength(caster, 90, 0, "npc_four_legs");
		closeDistance(caster, target, 1.25D);
		spawnMeleeImpact(world, target, 0x72FFF2D1, 0.18F);
		return strike(world, caster, target, 4.2f, null, "", 0, 0);
	}

	public static boolean byakuganFocus(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		StatusController.applyMovementSpeed(caster, 150, 1, "npc_byakugan_focus");
		StatusController.applyResistance(caster, 120, 0, "npc_byakugan_focus");
		world.func_195598_a(ParticleTypes.field_197624_q, caster.func_226277_ct_(), caster.func_226278_cu_() + 1.35D,
				caster.func_226281_cx_(), 18, 0.25D, 0.22D, 0.25D, 0.015D);
		// A null target is tolerated here: the buffs still apply and the method still returns
		// true. A non-null target makes the caster path toward it at speed 1.32.
		if (target != null) {
			caster.func_70661_as().func_75497_a(target, 1.32D);
		}
		return true;
	}

	public static boolean boneArmor(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		StatusController.applyResistance(caster, 150, 1, "npc_bone_armor");
		world.func_195598_a(ParticleTypes.field_197614_g, caster.func_226277_ct_(), caster.func_226278_cu_() + 1.0D,
				caster.func_226281_cx_(), 28, 0.55D, 0.85D, 0.55D, 0.03D);
		return strike(world, caster, target, 3.8f, ParticleTypes.field_197614_g,
				"", 0, 0);
	}

	public static boolean boneArmorCurseMark(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		StatusController.applyResistance(caster, 180, 2, "npc_bone_armor_curse_mark");
		StatusController.applyStrength(caster, 110, 1, "npc_bone_armor_curse_mark");
		return strike(world, caster, target, 6.4f, ParticleTypes.field_197614_g,
				"combat_weakness", 70, 0);
	}

	public static boolean chidoriDash(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		// Worked damage: a level 11 NPC deals 7.2 × 1.18 ≈ 8.5.
		return ChidoriJutsuCastHelper.startNpcChidori(caster, target, CHIDORI_BASE_DAMAGE * levelScale(caster),
				CHIDORI_COOLDOWN_TICKS, CHIDORI_RECOVERY_TICKS);
	}

	public static boolean genjutsu(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		// Durations are scaled through GenjutsuContestSystem before the trap callback runs. The
		// root and silence last for the longer of the blindness and slow durations. If rooting
		// fails, the callback returns false before any blindness, slow, weakness or damage is
		// applied.
		int blindnessDuration = GenjutsuContestSystem.scaleDuration(caster, target, 65);
		int genjutsuSlowDuration = GenjutsuContestSystem.scaleDuration(caster, target, 90);
		return ClanMissionSystem.tryApplyItachiNightNpcTrap(caster, target, () -> {
			if (!CombatControlStatusSystem.tryRootAndSilenceFrom(caster, target,
					Math.max(blindnessDuration, genjutsuSlowDuration), target.func_213303_ch(),
					"npc_genjutsu")) {
				return false;
			}
			StatusController.applyBlindness(target, blindnessDuration, 0, "npc_genjutsu");
			StatusController.applyMovementSlow(target, genjutsuSlowDuration, 1, "npc_genjutsu");
			StatusController.applyWeakness(target, GenjutsuContestSystem.scaleDuration(
					caster, target, 80), 0, "npc_genjutsu");
			// Uses the elemental genjutsu damage source, not the plain mob-attack source that
			// strike uses.
			target.func_70097_a(ElementalJutsuDamage.genjutsu(caster), 4.5f * levelScale(caster));
			world.func_195598_a(ParticleTypes.field_197607_R, target.func_226277_ct_(), target.func_226278_cu_() + 1.0D,
					target.func_226281_cx_(), 18, 0.45D, 0.55D, 0.45D, 0.03D);
			return true;
		});
	}

	public static boolean susanooPressure(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		StatusController.applyResistance(caster, 120, 2, "npc_susanoo_pressure");
		// The target is pushed away before the strike damage lands.
		pushAway(caster, target, 1.25D, 0.35D);
		return strike(world, caster, target, 8.8f, ParticleTypes.field_197629_v,
				"combat_weakness", 80, 0);
	}

	public static boolean bodyFlicker(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		// The position is captured before the teleport, so the trail runs from the old spot to the
		// new one.
		Vector3d originalPosition = caster.func_213303_ch();
		closeDistance(caster, target, 1.35D);
		spawnBodyFlickerTrail(world, originalPosition, caster.func_213303_ch());
		return strike(world, caster, target, 4.2f, null, "", 0, 0);
	}

	public static boolean samehadaDrain(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		closeDistance(caster, target, 1.55D);
		StatusController.applyWeakness(target, 90, 1, "npc_samehada_drain");
		StatusController.applyHunger(target, 90, 0, "npc_samehada_drain");
		// Heals the caster a flat 7 health, which is not scaled by level.
		caster.func_70691_i(7.0f);
		return strike(world, caster, target, 6.0f, ParticleTypes.field_197618_k, "", 0, 0);
	}

	public static boolean clayExplosion(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		world.func_195598_a(ParticleTypes.field_197601_L, target.func_226277_ct_(), target.func_226278_cu_() + 0.5D,
				target.func_226281_cx_(), 24, 0.90D, 0.70D, 0.90D, 0.02D);
		// Always returns true. The explosion is centred on the target's position with strength
		// 1.35, and JutsuRadialCombat decides who is hit.
		JutsuRadialCombat.applyExplosion(world, caster, target.func_213303_ch(), 1.35f);
		return true;
	}

	public static boolean ritualBleed(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		closeDistance(caster, target, 1.35D);
		StatusController.applyDecay(target, 70, 0, "npc_ritual_bleed");
		caster.func_70691_i(4.0f);
		return strike(world, caster, target, 5.8f, ParticleTypes.field_197615_h,
				"", 0, 0);
	}

	public static boolean poisonSnake(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		// bodyFlicker already strikes for 4.2, so this technique hits twice: first the flicker
		// hit, then 4.8 damage with 95 ticks of poison.
		bodyFlicker(world, caster, target);
		return strike(world, caster, target, 4.8f, ParticleTypes.field_197592_C,
				"poison", 95, 0);
	}

	public static boolean snakeBind(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		StatusController.applyMovementSlow(target, 120, 2, "npc_snake_bind");
		StatusController.applyFatigue(target, 100, 1, "npc_snake_bind");
		return strike(world, caster, target, 5.0f, ParticleTypes.field_197592_C,
				"", 0, 0);
	}

	public static boolean blackRods(
			ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		StatusController.applyMovementSlow(target, 55, 1, "npc_black_rods");
		StatusController.applyWeakness(target, 55, 0, "npc_black_rods");
		world.func_195598_a(ParticleTypes.field_197601_L, target.func_226277_ct_(), target.func_226278_cu_() + 1.0D,
				target.func_226281_cx_(), 28, 0.28D, 0.55D, 0.28D, 0.015D);
		return strike(world, caster, target, 5.4f, ParticleTypes.field_197615_h,
				"", 0, 0);
	}

	/**
	 * Deals damage × levelScale through a mob-attack source credited to the caster, then applies
	 * the optional status and particles. It returns true whatever the outcome of the hurt call. An
	 * empty status name or a zero duration skips the status, which is how the plain strikes pass
	 * "", 0, 0.
	 */
	private static boolean strike(
			ServerWorld world,
			ShinobiNpcEntity.CustomEntity caster,
			LivingEntity target,
			float damage,
			IParticleData particle,
			String statusMethod,
			int statusDuration,
			int statusAmplifier) {
		target.func_70097_a(DamageSource.func_76358_a(caster), damage * levelScale(caster));
		if (statusMethod != null && !statusMethod.isEmpty() && statusDuration > 0) {
			applyStatus(target, statusMethod, statusDuration, statusAmplifier, "npc_strike");
		}
		if (particle != null) {
			world.func_195598_a(particle, target.func_226277_ct_(), target.func_226278_cu_() + 1.0D, target.func_226281_cx_(),
					18, 0.45D, 0.55D, 0.45D, 0.03D);
		}
		return true;
	}

	/**
	 * Maps the three string ids that strike uses onto StatusController calls. Any other id throws
	 * IllegalStateException, so a new status name must be added here before a technique can pass
	 * it.
	 */
	private static void applyStatus(
			LivingEntity target, String statusMethod, int duration, int amplifier, String id) {
		if ("movement_slow".equals(statusMethod)) {
			StatusController.applyMovementSlow(target, duration, amplifier, id);
			return;
		}
		if ("combat_weakness".equals(statusMethod)) {
			StatusController.applyWeakness(target, duration, amplifier, id);
			return;
		}
		if ("poison".equals(statusMethod)) {
			StatusController.applyPoison(target, duration, amplifier, id);
			return;
		}
		throw new IllegalStateException("Unhandled NPC strike status id: " + statusMethod);
	}

	/**
	 * Level 1 or below gives 1.0, and each level above that adds 0.018. For example, level 11
	 * gives 1 + 10 × 0.018 = 1.18. There is no upper cap.
	 */
	public static float levelScale(ShinobiNpcEntity.CustomEntity caster) {
		if (caster == null) {
			throw new IllegalArgumentException("NPC level scale requires an NPC caster.");
		}
		int level = Math.max(0, caster.getNpcLevel() - 1);
		return (float) (1.0D + level * LEVEL_DAMAGE_BONUS_PER_LEVEL);
	}

	/**
	 * Throws instead of returning false, so a cast from a client world or without a caster fails
	 * loudly.
	 */
	private static void requireServerNpc(ShinobiNpcEntity.CustomEntity caster, String actionId) {
		if (caster == null) {
			throw new IllegalArgumentException(actionId + " requires an NPC caster.");
		}
		if (caster.field_70170_p == null) {
			throw new IllegalStateException(actionId + " requires an NPC with a world.");
		}
		if (caster.field_70170_p.field_72995_K || !(caster.field_70170_p instanceof ServerWorld)) {
			throw new IllegalStateException(actionId + " requires server-side NPC execution.");
		}
	}

	/**
	 * Teleports the caster onto the line from the target back toward the caster, distance blocks
	 * away, at the target's height. Example: with the caster at (0,64,0) and the target at
	 * (4,64,0), the direction is (1,0,0), so a distance of 1.45 puts the caster at (2.55,64,0).
	 * The direction is normalized in 3D, so a height difference shrinks the horizontal offset.
	 * When the two are nearly in the same spot, the caster's look vector is used as the direction.
	 */
	private static void closeDistance(ShinobiNpcEntity.CustomEntity caster, LivingEntity target, double distance) {
		Vector3d direction = target.func_213303_ch().func_178788_d(caster.func_213303_ch());
		if (direction.func_189985_c() < 0.001D) {
			direction = caster.func_70040_Z();
		}
		Vector3d normalized = direction.func_72432_b();
		caster.func_70634_a(target.func_226277_ct_() - normalized.field_72450_a * distance, target.func_226278_cu_(),
				target.func_226281_cx_() - normalized.field_72449_c * distance);
		NpcAimHelper.aimAtTarget(caster, target);
	}

	private static void spawnMeleeImpact(ServerWorld world, LivingEntity target, int smokeColor, float particleSize) {
		// Chest height is 58% of the target's bounding-box height above its feet.
		Vector3d chest = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.58F, 0.0D);
		world.func_195598_a(WindAirPuffParticle.particle, chest.field_72450_a, chest.field_72448_b, chest.field_72449_c,
				11, 0.26D, 0.24D, 0.26D, 0.045D);
		world.func_195598_a(
				WindAirSmokeParticle.smoke(smokeColor, particleSize, 8, 230, 0.0f),
				chest.field_72450_a, chest.field_72448_b, chest.field_72449_c, 5, 0.18D, 0.16D, 0.18D, 0.02D);
	}

	/**
	 * A null endpoint falls back to the other one, giving a zero-length trail of puffs in one
	 * spot.
	 */
	private static void spawnBodyFlickerTrail(ServerWorld world, Vector3d from, Vector3d to) {
		if (from == null) {
			from = to;
		}
		if (to == null) {
			to = from;
		}
		Vector3d delta = to.func_178788_d(from);
		double distance = delta.func_189985_c();
		// The number of samples is the move length (the square root of the squared length) times
		// 1.4, rounded up and clamped to 2..7. A 3-block move gives ceil(4.2) = 5, so the loop
		// emits 6 points, and the last one gets the heavier bursts.
		int points = Math.max(2, Math.min(7, (int) Math.ceil(Math.sqrt(distance) * 1.4d)));
		for (int i = 0; i <= points; i++) {
			double progress = i / (double) points;
			Vector3d point = from.func_178787_e(delta.func_186678_a(progress)).func_72441_c(0.0D, 0.78D, 0.0D);
			// Particle speed rises from 0.035 at the start to 0.07 at the destination.
			double wave = 0.035D + progress * 0.035D;
			world.func_195598_a(WindAirPuffParticle.particle, point.field_72450_a, point.field_72448_b, point.field_72449_c,
					i == points ? 7 : 3,
					0.18D, 0.18D, 0.18D, wave);
			world.func_195598_a(
					WindAirSmokeParticle.smoke(0x72E8F8FF, 0.18f, 10, 230, 0.002f),
					point.field_72450_a, point.field_72448_b, point.field_72449_c, i == points ? 5 : 2,
					0.14D, 0.16D, 0.14D, 0.018D);
		}
		// Extra bursts mark the arrival point and, more lightly, the departure point.
		world.func_195598_a(
				WindAirSmokeParticle.smoke(0x96FFFFFF, 0.26f, 12, 240, 0.001f),
				to.field_72450_a, to.field_72448_b + 0.90D, to.field_72449_c, 10,
				0.28D, 0.28D, 0.28D, 0.022D);
		world.func_195598_a(WindAirPuffParticle.particle, to.field_72450_a, to.field_72448_b + 0.82D, to.field_72449_c,
				16, 0.32D, 0.24D, 0.32D, 0.05D);
		world.func_195598_a(WindAirPuffParticle.particle, from.field_72450_a, from.field_72448_b + 0.76D, from.field_72449_c,
				6, 0.22D, 0.18D, 0.22D, 0.035D);
	}

	/**
	 * The target is pushed along the caster-to-target direction, scaled to the horizontal value.
	 * The vertical part of that scaled vector is dropped and replaced by the fixed vertical value.
	 */
	private static void pushAway(
			ShinobiNpcEntity.CustomEntity caster, LivingEntity target, double horizontal, double vertical) {
		Vector3d push = target.func_213303_ch().func_178788_d(caster.func_213303_ch());
		if (push.func_189985_c() < 0.001D) {
			push = caster.func_70040_Z();
		}
		push = push.func_72432_b().func_186678_a(horizontal);
		target.func_70024_g(push.field_72450_a, vertical, push.field_72449_c);
		// Marks the target's velocity as changed so the push is sent to clients.
		target.field_70133_I = true;
	}
}
