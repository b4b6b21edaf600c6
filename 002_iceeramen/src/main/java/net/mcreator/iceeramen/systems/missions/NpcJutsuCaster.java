/*
 * Carries out NPC jutsu and melee attacks on the server, turning a loadout key or definition into
 * one attack on a target. cast checks the caster and target, aims, wraps the definition's own cast
 * in the Itachi night-cast begin and end calls, and records successful casts in JutsuCastHistory.
 * The other public techniques share one signature (world, NPC, target) and return whether the
 * technique took effect. Most damaging ones go through strike, which scales damage by levelScale,
 * adds an optional named status on a hit and spawns particles. Many first call closeDistance,
 * which teleports the NPC beside the target.
 */
package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.particle.WindAirPuffParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.StaticForceCastHelper;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallCastHelper;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightMelee;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcMeleeCombo;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastHistory;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.RockArmorSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.LivingEntity;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class NpcJutsuCaster {
	/**
	 * Chidori tuning passed to ChidoriJutsuCastHelper by chidoriDash; the base damage is
	 * multiplied by levelScale there, while the two tick values pass through unchanged.
	 */
	public static final float CHIDORI_BASE_DAMAGE = 7.2F;
	public static final int CHIDORI_COOLDOWN_TICKS = 130;
	public static final int CHIDORI_RECOVERY_TICKS = 34;

	private NpcJutsuCaster() {
	}

	/**
	 * Resolves the key through NpcJutsuRegistry.require and then delegates to the definition
	 * overload; what happens for an unknown key is decided by require.
	 */
	public static boolean cast(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, String loadoutKey) {
		NpcJutsuDefinition definition = NpcJutsuRegistry.require(loadoutKey, "NPC jutsu cast loadout");
		return cast(npc, target, definition);
	}

	/**
	 * Returns false with no side effects when the NPC or target fails the state checks, the target
	 * is null or in another world, or friendly-fire rules block the pair. A null definition or a
	 * non-server caster throws instead, so those count as caller errors rather than failed casts.
	 */
	public static boolean cast(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, NpcJutsuDefinition definition) {
		if (definition == null) {
			throw new IllegalStateException("Cannot cast a missing NPC jutsu definition.");
		}
		requireServerNpc(npc, "NPC jutsu cast");
		if (!npc.func_70089_S() || npc.field_70128_L || target == null || !target.func_70089_S() || target.field_70128_L
				|| target.field_70170_p != npc.field_70170_p) {
			return false;
		}
		if (ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(npc, target)) {
			return false;
		}
		// A rooted or silenced NPC stops its current path and the cast fails.
		if (CombatControlStatusSystem.isMovementRooted(npc) || CombatControlStatusSystem.isJutsuSilenced(npc)) {
			npc.func_70661_as().func_75499_g();
			npc.func_213317_d(Vector3d.field_186680_a);
			return false;
		}
		NpcAimHelper.aimAtTarget(npc, target);
		// The end call sits in finally, so night-cast state opened here is closed even if the
		// definition throws; it runs only when begin reported true.
		boolean nightCast = ClanMissionSystem.beginItachiNightJutsuCast(npc);
		try {
			boolean cast = definition.cast((ServerWorld) npc.field_70170_p, npc, target);
			// History is written only for successful casts whose id is known to
			// JutsuRequirementRegistry; other ids still cast but leave no record.
			if (cast && JutsuRequirementRegistry.get(definition.getId()) != null) {
				JutsuCastHistory.record(npc, definition.getId());
			}
			return cast;
		} finally {
			if (nightCast) {
				ClanMissionSystem.endItachiNightJutsuCast();
			}
		}
	}

	/**
	 * Picks one melee path in priority order: an NPC owned by NpcMeleeCombo presses its combo, one
	 * attached to NpcFightRuntime uses NpcFightMelee, and only otherwise does the built-in hit
	 * run. That hit teleports to a 1.45 gap and deals 3.2 scaled damage (3.776 at level 11) with a
	 * source marked by IceJutsuCastHelper.
	 */
	public static boolean meleeStrike(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (NpcMeleeCombo.ownsMelee(npc)) {
			return NpcMeleeCombo.pressure(npc, target);
		}
		if (NpcFightRuntime.isAttached(npc)) {
			return NpcFightMelee.strike(npc, target);
		}
		closeDistance(npc, target, 1.45D);
		spawnMeleeImpact(world, target, 0x70E8F8FF, 0.16F);
		DamageSource source = IceJutsuCastHelper.markIceBladeMeleeRequirement(npc, DamageSource.func_76358_a(npc));
		return ShinobiDamageFeedbackAttribution.attack(npc, target, source, 3.2F * levelScale(npc));
	}

	/**
	 * The visual burst is sent before the strike, so it shows even when the hit misses; the
	 * 100-tick slow at amplifier 1 follows only a landed hit.
	 */
	public static boolean mistSlow(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		JutsuVisualBurstNetwork.send(world, 14,
				target.func_213303_ch().func_72441_c(0.0D, 0.5D, 0.0D), new Vector3d(0.0D, 1.0D, 0.0D),
				1.4F, 1, npc.func_70681_au().nextInt(), 48.0D);
		return strike(world, npc, target, 3.8F, ParticleTypes.field_218422_X, "movement_slow", 100, 1);
	}

	/**
	 * Ignores world and target; the result is whatever RockArmorSystem.activate reports for a
	 * 120-tick activation.
	 */
	public static boolean rockArmor(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return RockArmorSystem.activate(npc, 120);
	}

	public static boolean staticForce(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return StaticForceCastHelper.castNpc(world, npc, target);
	}

	/**
	 * Speed and strength go on before the teleport and strike, so the NPC keeps them even if the
	 * 4.2 base hit misses.
	 */
	public static boolean fourLegsTechnique(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		StatusController.applyMovementSpeed(npc, 130, 1, "npc_four_legs");
		StatusController.applyStrength(npc, 90, 0, "npc_four_legs");
		closeDistance(npc, target, 1.25D);
		spawnMeleeImpact(world, target, 0x72FFF2D1, 0.18F);
		return strike(world, npc, target, 4.2F, null, null, 0, 0);
	}

	/**
	 * Never fails: it buffs and spawns particles even with a null target, which only skips the
	 * order to path toward it.
	 */
	public static boolean byakuganFocus(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		StatusController.applyMovementSpeed(npc, 150, 1, "npc_byakugan_focus");
		StatusController.applyResistance(npc, 120, 0, "npc_byakugan_focus");
		world.func_195598_a(ParticleTypes.field_197624_q, npc.func_226277_ct_(),
				npc.func_226278_cu_() + 1.35D, npc.func_226281_cx_(), 18, 0.25D, 0.22D, 0.25D, 0.015D);
		if (target != null) {
			npc.func_70661_as().func_75497_a(target, 1.32D);
		}
		return true;
	}

	/**
	 * Resistance and the burst at the NPC happen whether or not the following 3.8 base strike
	 * lands.
	 */
	public static boolean boneArmor(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		StatusController.applyResistance(npc, 150, 1, "npc_bone_armor");
		world.func_195598_a(ParticleTypes.field_197614_g, npc.func_226277_ct_(),
				npc.func_226278_cu_() + 1.0D, npc.func_226281_cx_(), 28, 0.55D, 0.85D, 0.55D, 0.03D);
		return strike(world, npc, target, 3.8F, ParticleTypes.field_197614_g, null, 0, 0);
	}

	/**
	 * Unlike boneArmor, the strike carries 70 ticks of combat_weakness, applied only if the 6.4
	 * base hit lands.
	 */
	public static boolean boneArmorCurseMark(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		StatusController.applyResistance(npc, 180, 2, "npc_bone_armor_curse_mark");
		StatusController.applyStrength(npc, 110, 1, "npc_bone_armor_curse_mark");
		return strike(world, npc, target, 6.4F, ParticleTypes.field_197614_g, "combat_weakness", 70, 0);
	}

	/**
	 * Damage is scaled here, so at level 11 it is 7.2 * 1.18 = 8.496, while cooldown and recovery
	 * are passed as they are.
	 */
	public static boolean chidoriDash(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		return ChidoriJutsuCastHelper.startNpcChidori(
				npc, target, CHIDORI_BASE_DAMAGE * levelScale(npc), CHIDORI_COOLDOWN_TICKS,
				CHIDORI_RECOVERY_TICKS);
	}

	public static boolean genjutsu(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// Both durations are scaled by GenjutsuContestSystem first; the longer of the two is the
		// span used for root and silence.
		int blindTicks = GenjutsuContestSystem.scaleDuration(npc, target, 65);
		int slowTicks = GenjutsuContestSystem.scaleDuration(npc, target, 90);
		return ClanMissionSystem.tryApplyItachiNightNpcTrap(npc, target, () -> {
			// The wood-clone interception is consulted only when root and silence would be
			// acquired first, otherwise NOT_APPLICABLE is used; an interception that consumes the
			// attempt ends it as a success with no damage.
			YamatoWoodClonePassiveSystem.HardControlInterception clone =
					CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(
							npc, target, Math.max(blindTicks, slowTicks), "npc_genjutsu")
							? YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(npc, target, "npc_genjutsu")
							: YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE;
			if (clone.consumesControlAttempt()) {
				return true;
			}
			DamageSource genjutsu = ElementalJutsuDamage.genjutsu(npc);
			boolean landed = ShinobiDamageFeedbackAttribution.attack(npc, target, genjutsu, 4.5F * levelScale(npc));
			// A missed genjutsu hit returns false before any control is tried.
			if (!landed) {
				return false;
			}
			boolean rooted = CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(
					npc, target, Math.max(blindTicks, slowTicks), target.func_213303_ch(), "npc_genjutsu", genjutsu);
			// Blindness, slow and a separately scaled 80-tick weakness apply only when root and
			// silence were accepted; the particles below appear either way once the hit landed.
			if (rooted) {
				StatusController.applyBlindness(target, blindTicks, 0, "npc_genjutsu");
				StatusController.applyMovementSlow(target, slowTicks, 1, "npc_genjutsu");
				StatusController.applyWeakness(target, GenjutsuContestSystem.scaleDuration(npc, target, 80), 0, "npc_genjutsu");
			}
			world.func_195598_a(ParticleTypes.field_197607_R, target.func_226277_ct_(),
					target.func_226278_cu_() + 1.0D, target.func_226281_cx_(), 18, 0.45D, 0.55D, 0.45D, 0.03D);
			return true;
		});
	}

	/**
	 * Resistance is applied up front whether or not the 8.8 base strike lands; the knockback
	 * follows only a hit.
	 */
	public static boolean susanooPressure(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		StatusController.applyResistance(npc, 120, 2, "npc_susanoo_pressure");
		boolean landed = strike(world, npc, target, 8.8F, ParticleTypes.field_197629_v, "combat_weakness", 80, 0);
		if (landed) {
			pushAway(npc, target, 1.25D, 0.35D);
		}
		return landed;
	}

	public static boolean bodyFlicker(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// The start position is taken before the teleport, so the trail runs from where the NPC
		// stood to where it lands.
		Vector3d from = npc.func_213303_ch();
		closeDistance(npc, target, 1.35D);
		spawnBodyFlickerTrail(world, from, npc.func_213303_ch());
		return strike(world, npc, target, 4.2F, null, null, 0, 0);
	}

	public static boolean samehadaDrain(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// Teleports to a 1.55 gap; weakness, hunger and the 7.0 passed to func_70691_i on the NPC
		// all follow only a landed hit.
		closeDistance(npc, target, 1.55D);
		boolean hit = strike(world, npc, target, 6.0F, ParticleTypes.field_197618_k, null, 0, 0);
		if (hit) {
			StatusController.applyWeakness(target, 90, 1, "npc_samehada_drain");
			StatusController.applyHunger(target, 90, 0, "npc_samehada_drain");
			npc.func_70691_i(7.0F);
		}
		return hit;
	}

	/**
	 * Always returns true: no hit check is made, and the explosion is centred on the target's
	 * position, not the NPC's.
	 */
	public static boolean clayExplosion(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		world.func_195598_a(ParticleTypes.field_197601_L, target.func_226277_ct_(),
				target.func_226278_cu_() + 0.5D, target.func_226281_cx_(), 24, 0.9D, 0.7D, 0.9D, 0.02D);
		JutsuRadialCombat.applyExplosion(world, npc, target.func_213303_ch(), 1.35F);
		return true;
	}

	/**
	 * Teleports to a 1.35 gap; decay on the target and the 4.0 passed to func_70691_i on the NPC
	 * follow only a landed hit.
	 */
	public static boolean ritualBleed(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		closeDistance(npc, target, 1.35D);
		boolean hit = strike(world, npc, target, 5.8F, ParticleTypes.field_197615_h, null, 0, 0);
		if (hit) {
			StatusController.applyDecay(target, 70, 0, "npc_ritual_bleed");
			npc.func_70691_i(4.0F);
		}
		return hit;
	}

	/**
	 * Two hits: bodyFlicker already teleports and strikes for 4.2 base with its result ignored,
	 * then a second 4.8 base strike adds 95 ticks of poison; only the second hit decides the
	 * return value.
	 */
	public static boolean poisonSnake(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		bodyFlicker(world, npc, target);
		return strike(world, npc, target, 4.8F, ParticleTypes.field_197592_C, "poison", 95, 0);
	}

	/**
	 * No teleport here; the 5.0 base hit must land for the amplifier-2 slow and the fatigue to
	 * apply.
	 */
	public static boolean snakeBind(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		boolean hit = strike(world, npc, target, 5.0F, ParticleTypes.field_197592_C, null, 0, 0);
		if (hit) {
			StatusController.applyMovementSlow(target, 120, 2, "npc_snake_bind");
			StatusController.applyFatigue(target, 100, 1, "npc_snake_bind");
		}
		return hit;
	}

	/**
	 * Particles above the target spawn before the strike and so also appear on a miss.
	 */
	public static boolean blackRods(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		world.func_195598_a(ParticleTypes.field_197601_L, target.func_226277_ct_(),
				target.func_226278_cu_() + 1.0D, target.func_226281_cx_(), 28, 0.28D, 0.55D, 0.28D, 0.015D);
		boolean hit = strike(world, npc, target, 5.4F, ParticleTypes.field_197615_h, null, 0, 0);
		if (hit) {
			StatusController.applyMovementSlow(target, 55, 1, "npc_black_rods");
			StatusController.applyWeakness(target, 55, 0, "npc_black_rods");
		}
		return hit;
	}

	/**
	 * Every strike uses DamageSource.func_76358_a(npc) and multiplies damage by levelScale. A
	 * status is added only if the hit landed and the id is non-empty with a positive duration, so
	 * null or 0 skips it; particles spawn on a miss as well.
	 */
	private static boolean strike(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
			LivingEntity target, float damage, IParticleData particle, String status,
			int statusTicks, int amplifier) {
		boolean landed = ShinobiDamageFeedbackAttribution.attack(npc, target, DamageSource.func_76358_a(npc), damage * levelScale(npc));
		if (landed && status != null && !status.isEmpty() && statusTicks > 0) {
			applyStatus(target, status, statusTicks, amplifier, "npc_strike");
		}
		if (particle != null) {
			world.func_195598_a(particle, target.func_226277_ct_(), target.func_226278_cu_() + 1.0D,
					target.func_226281_cx_(), 18, 0.45D, 0.55D, 0.45D, 0.03D);
		}
		return landed;
	}

	/**
	 * Maps the three known ids to StatusController calls; any other id throws, so a new status
	 * passed to strike must be added here too.
	 */
	private static void applyStatus(LivingEntity target, String id, int ticks, int amplifier, String source) {
		if ("movement_slow".equals(id)) {
			StatusController.applyMovementSlow(target, ticks, amplifier, source);
		} else if ("combat_weakness".equals(id)) {
			StatusController.applyWeakness(target, ticks, amplifier, source);
		} else if ("poison".equals(id)) {
			StatusController.applyPoison(target, ticks, amplifier, source);
		} else {
			throw new IllegalStateException("Unhandled NPC strike status id: " + id);
		}
	}

	/**
	 * Adds 1.8 percent per level above 1: level 1 gives 1.0, level 11 gives 1.18, and level 0 or
	 * below clamps to 1.0 through the max.
	 */
	public static float levelScale(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null) {
			throw new IllegalArgumentException("NPC level scale requires an NPC caster.");
		}
		return (float) (1.0D + Math.max(0, npc.getNpcLevel() - 1) * 0.018D);
	}

	/**
	 * Checks run in order (null NPC, missing world, then client side or not a ServerWorld), which
	 * guards the ServerWorld cast in cast.
	 */
	private static void requireServerNpc(ShinobiNpcEntity.CustomEntity npc, String source) {
		if (npc == null) {
			throw new IllegalArgumentException(source + " requires an NPC caster.");
		}
		if (npc.field_70170_p == null) {
			throw new IllegalStateException(source + " requires an NPC with a world.");
		}
		if (npc.field_70170_p.field_72995_K || !(npc.field_70170_p instanceof ServerWorld)) {
			throw new IllegalStateException(source + " requires server-side NPC execution.");
		}
	}

	private static void closeDistance(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double gap) {
		// When YamatoWoodLockingWallCastHelper reports the outside effect blocked, the NPC only
		// turns to aim and does not move.
		if (YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(npc, target)) {
			NpcAimHelper.aimAtTarget(npc, target);
			return;
		}
		Vector3d delta = target.func_213303_ch().func_178788_d(npc.func_213303_ch());
		// A near-zero offset, as when both stand on one spot, falls back to the NPC's func_70040_Z
		// vector so normalising has a direction.
		if (delta.func_189985_c() < 1.0E-3D) {
			delta = npc.func_70040_Z();
		}
		delta = delta.func_72432_b();
		// Places the NPC gap units short of the target at the target's height. The direction is
		// normalised in 3D before only x and z are used, so a height gap shortens the horizontal
		// one: an offset 4 across and 3 up yields 0.8 of gap.
		npc.func_70634_a(target.func_226277_ct_() - delta.field_72450_a * gap,
				target.func_226278_cu_(), target.func_226281_cx_() - delta.field_72449_c * gap);
		NpcAimHelper.aimAtTarget(npc, target);
	}

	private static void spawnMeleeImpact(ServerWorld world, LivingEntity target, int color, float scale) {
		// Puff and smoke are centred 0.58 of func_213302_cg above the target's position; color and
		// scale set the smoke tint and size.
		Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.58F, 0.0D);
		world.func_195598_a(WindAirPuffParticle.particle, center.field_72450_a, center.field_72448_b,
				center.field_72449_c, 11, 0.26D, 0.24D, 0.26D, 0.045D);
		world.func_195598_a(WindAirSmokeParticle.smoke(color, scale, 8, 230, 0.0F),
				center.field_72450_a, center.field_72448_b, center.field_72449_c, 5, 0.18D, 0.16D, 0.18D, 0.02D);
	}

	private static void spawnBodyFlickerTrail(ServerWorld world, Vector3d from, Vector3d to) {
		// A null end falls back to the other end, so a missing start or destination collapses the
		// trail onto a single point.
		Vector3d origin = from == null ? to : from;
		Vector3d destination = to == null ? origin : to;
		Vector3d delta = destination.func_178788_d(origin);
		double distance = delta.func_189985_c();
		// The count is ceil(sqrt(distance) * 1.4) clamped to 2..7: a distance of 9 gives ceil(4.2)
		// = 5, so the loop visits six points at t = 0, 0.2 ... 1, and a distance of 0 still gives
		// 2.
		int samples = Math.max(2, Math.min(7, (int) Math.ceil(Math.sqrt(distance) * 1.4D)));

		// Puff and smoke samples along the path, heavier at the destination.
		for (int i = 0; i <= samples; i++) {
			double t = (double) i / (double) samples;
			Vector3d sample = origin.func_178787_e(delta.func_186678_a(t)).func_72441_c(0.0D, 0.78D, 0.0D);
			// Spread rises with t from 0.035 toward 0.07, and the final point uses the full 0.07
			// with larger counts (7 puffs and 5 smoke instead of 3 and 2).
			double spread = 0.035D + (i == samples ? 0.035D : t * 0.035D);
			world.func_195598_a(WindAirPuffParticle.particle, sample.field_72450_a, sample.field_72448_b,
					sample.field_72449_c, i == samples ? 7 : 3, 0.18D, 0.18D, 0.18D, spread);
			world.func_195598_a(WindAirSmokeParticle.smoke(0x72E8F8FF, 0.18F, 10, 230, 0.002F),
					sample.field_72450_a, sample.field_72448_b, sample.field_72449_c,
					i == samples ? 5 : 2, 0.14D, 0.16D, 0.14D, 0.018D);
		}

		// Extra bursts mark both ends beyond the sampled path: a dense smoke and puff cloud at the
		// destination and a smaller puff at the origin.
		world.func_195598_a(WindAirSmokeParticle.smoke(0x96FFFFFF, 0.26F, 12, 240, 0.001F),
				destination.field_72450_a, destination.field_72448_b + 0.9D,
				destination.field_72449_c, 10, 0.28D, 0.28D, 0.28D, 0.022D);
		world.func_195598_a(WindAirPuffParticle.particle, destination.field_72450_a,
				destination.field_72448_b + 0.82D, destination.field_72449_c, 16, 0.32D, 0.24D, 0.32D, 0.05D);
		world.func_195598_a(WindAirPuffParticle.particle, origin.field_72450_a,
				origin.field_72448_b + 0.76D, origin.field_72449_c, 6, 0.22D, 0.18D, 0.22D, 0.035D);
	}

	/**
	 * Pushes the target along the NPC-to-target direction scaled to horizontal, passing vertical
	 * unscaled as the y part; a near-zero offset falls back to the NPC's func_70040_Z vector.
	 */
	private static void pushAway(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double horizontal, double vertical) {
		Vector3d push = target.func_213303_ch().func_178788_d(npc.func_213303_ch());
		if (push.func_189985_c() < 1.0E-3D) {
			push = npc.func_70040_Z();
		}
		push = push.func_72432_b().func_186678_a(horizontal);
		target.func_70024_g(push.field_72450_a, vertical, push.field_72449_c);
		target.field_70133_I = true;
	}
}
