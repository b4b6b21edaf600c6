package net.mcreator.iceeramen.systems.jutsu;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.fight.NpcFightMelee;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.goal.Goal;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Combat for Inuzuka partners: what a partner may attack, how it picks a target, its
 * contact strike, and the {@link FightGoal} that keeps it at its owner's heel between fights.
 */
public final class InuzukaPartnerCombat {

	/** Radius around the owner in which attackers and hunting mobs are picked up. */
	public static final double ACQUIRE_RANGE = 16D;

	/** A target farther than this from the owner is dropped. */
	public static final double LEASH_RANGE = 28D;

	/** Heel follow: the partner follows when the owner is farther than this… */
	public static final double FOLLOW_START = 4.5D;
	/** …and stops once inside this margin. */
	public static final double FOLLOW_STOP = 2.5D;
	/** Past this the partner teleports beside the owner. */
	public static final double CATCH_UP_RANGE = 24D;

	/** How long after the owner's last hit its victim is still a valid target. */
	public static final int OWNER_STRIKE_MEMORY_TICKS = 200;

	private InuzukaPartnerCombat() {
	}

	public static boolean isPartnerOf(@Nullable PlayerEntity owner, @Nullable Entity entity) {
		if (owner == null || !(entity instanceof InuzukaPartner)) {
			return false;
		}
		UUID partnerOwner = ((InuzukaPartner) entity).getOwnerId();
		// Partnership is matched by owner UUID alone.
		return partnerOwner != null && partnerOwner.equals(owner.func_110124_au());
	}

	/** Whether the owner may harm this target through a partner. */
	public static boolean legalFor(@Nullable ServerPlayerEntity owner, @Nullable LivingEntity target) {
		// The identity and world checks run first, so the system checks below only see targets in
		// the owner's world.
		if (owner == null || target == null || target == owner || !target.func_70089_S()
				|| target.func_175149_v() || target.field_70170_p != owner.field_70170_p) {
			return false;
		}
		if (isPartnerOf(owner, target)) {
			return false;
		}
		if (target instanceof PlayerEntity && ((PlayerEntity) target).func_184812_l_()) {
			return false;
		}
		return !TsuchigumoExplosionProtectionSystem.isUntargetable(target)
				&& JutsuRadialCombat.canAffectHostileTarget(owner, target)
				&& YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, target);
	}

	/** Legal target within the leash range of the owner. */
	static boolean canFight(ServerPlayerEntity owner, MobEntity self, @Nullable LivingEntity target) {
		// The leash is measured from the owner, not the partner, so a chase ends once the target
		// is 28 blocks from the owner.
		return target != null && target != self && legalFor(owner, target)
				&& target.func_70068_e(owner) <= LEASH_RANGE * LEASH_RANGE;
	}

	/**
	 * Picks a target from the fight the owner is in, or the partner's own attacker.
	 *
	 * @return a hostile to engage, or null to stay at the owner's heel
	 */
	@Nullable
	static LivingEntity acquire(ServerPlayerEntity owner, MobEntity self) {
		// 1. whoever attacked the owner
		LivingEntity attacker = owner.func_70643_av();
		// Priority order: the owner's attacker, then the owner's recent victim, then the partner's
		// attacker, then the nearest engaged mob.
		if (near(owner, attacker) && canFight(owner, self, attacker)) {
			return attacker;
		}
		// 2. whatever the owner recently struck
		LivingEntity struck = owner.func_110144_aD();
		// The victim stays eligible for 200 ticks after the owner's last hit. Example: a hit at
		// tick 1000 keeps it eligible through tick 1200.
		if (struck != null && owner.field_70173_aa - owner.func_142013_aG() <= OWNER_STRIKE_MEMORY_TICKS
				&& near(owner, struck) && canFight(owner, self, struck)) {
			return struck;
		}
		// 3. whoever attacked the partner
		LivingEntity own = self.func_70643_av();
		// The partner's own attacker skips near(), so only the 28-block leash applies to it.
		if (own != null && canFight(owner, self, own)) {
			return own;
		}
		// 4. the nearest mob already targeting the owner or the partner
		List<MobEntity> engaged = self.field_70170_p.func_175647_a(MobEntity.class,
				owner.func_174813_aQ().func_72314_b(ACQUIRE_RANGE, 6D, ACQUIRE_RANGE),
				m -> m != self && m.func_70089_S()
						&& (m.func_70638_az() == owner || m.func_70638_az() == self));
		LivingEntity best = null;
		// This stays null when no engaged mob passes canFight, which sends the partner back to
		// heel.
		double bestSq = Double.MAX_VALUE;
		for (MobEntity m : engaged) {
			if (!canFight(owner, self, m)) {
				continue;
			}
			double sq = m.func_70068_e(self);
			if (sq < bestSq) {
				best = m;
				bestSq = sq;
			}
		}
		return best;
	}

	private static boolean near(ServerPlayerEntity owner, @Nullable LivingEntity target) {
		// Targets in another world are rejected before any distance is taken.
		return target != null && target.field_70170_p == owner.field_70170_p
				&& target.func_70068_e(owner) <= ACQUIRE_RANGE * ACQUIRE_RANGE;
	}

	/**
	 * A partner's contact strike, dealt with the owner's requirement damage source and
	 * scaled like NPC melee. Returns whether the hit landed.
	 */
	public static boolean strike(MobEntity self, ServerPlayerEntity owner, LivingEntity target, float base,
			String requirementId) {
		if (!canFight(owner, self, target)) {
			return false;
		}
		float amount = base * NpcFightMelee.damageScale(self);
		DamageSource source = ElementalJutsuDamage.forRequirement(requirementId, owner);
		// bypass the target's invulnerability frames for this hit, then restore them
		int held = target.field_70172_ad;
		target.field_70172_ad = 0;
		boolean hit = ShinobiDamageFeedbackAttribution.attack(self, target, source, amount);
		target.field_70172_ad = held;
		if (!hit) {
			return false;
		}
		double dx = self.func_226277_ct_() - target.func_226277_ct_();
		double dz = self.func_226281_cx_() - target.func_226281_cx_();
		// Knockback is skipped when the two are under 0.01 blocks apart horizontally, where no
		// direction can be taken.
		if (dx * dx + dz * dz > 1.0E-4D) {
			target.func_233627_a_(0.25F, dx, dz);
		}
		if (target instanceof MobEntity && !(target instanceof PlayerEntity)) {
			((MobEntity) target).func_70604_c(self);
		}
		return true;
	}

	/** Whether the damage source resolves to the given owner. */
	public static boolean isFromOwner(Entity self, @Nullable UUID owner, @Nullable DamageSource source) {
		if (owner == null || source == null || !(self.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		ServerWorld world = (ServerWorld) self.field_70170_p;
		// Attribution tries the source's two entities and then the current responsible source,
		// keeping the first that resolves to a player id.
		UUID responsible = responsible(source.func_76346_g(), world);
		if (responsible == null) {
			responsible = responsible(source.func_76364_f(), world);
		}
		if (responsible == null) {
			responsible = responsible(ShinobiDamageFeedbackAttribution.getCurrentResponsibleSource(), world);
		}
		return owner.equals(responsible);
	}

	@Nullable
	private static UUID responsible(@Nullable Entity entity, ServerWorld world) {
		return entity == null ? null : ShinobiPartyRelations.resolveResponsiblePlayerId(entity, world);
	}

	/** A spot beside the owner for the partner, or null when it is blocked. */
	@Nullable
	static Vector3d besideOwner(ServerPlayerEntity owner, Entity self) {
		double[] beside = AkamaruPupRide.beside(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_(),
				owner.field_70761_aq + 180F);
		double y = AkamaruPupEntity.groundY((ServerWorld) owner.field_70170_p, beside[0], owner.func_226278_cu_(), beside[2]);
		Vector3d twin = new Vector3d(beside[0], y, beside[2]);
		// The spot is returned only if the partner's box, moved there, is unobstructed. Otherwise
		// the caller skips the teleport.
		return self.field_70170_p.func_226665_a__(self, self.func_174813_aQ().func_191194_a(twin.func_178788_d(self.func_213303_ch())))
				? twin
				: null;
	}

	public static <T extends CreatureEntity & InuzukaPartner> Goal fightGoal(T mob, double speed) {
		return new FightGoal<>(mob, speed);
	}

	/**
	 * Fights acquired targets and strikes when in reach; otherwise follows the owner and
	 * teleports beside them past {@link #CATCH_UP_RANGE}.
	 */
	static final class FightGoal<T extends CreatureEntity & InuzukaPartner> extends Goal {
		private final T mob;
		private final double speed;
		private int scan;
		private int strikeCooldown;
		private int repath;

		FightGoal(T mob, double speed) {
			this.mob = mob;
			this.speed = speed;
			func_220684_a(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
		}

		@Override
		public boolean func_75250_a() {
			// The goal runs on the server only, pauses while drilling, and needs the owner as a
			// server player.
			return !mob.field_70170_p.field_72995_K && !FangOverFangDrill.isDrilling(mob)
					&& mob.getOwnerPlayer() instanceof ServerPlayerEntity;
		}

		@Override
		public boolean func_75253_b() {
			return func_75250_a();
		}

		@Override
		public void func_75251_c() {
			// The path is cleared so the partner stops moving as soon as the goal ends.
			mob.func_70661_as().func_75499_g();
		}

		@Override
		public void func_75246_d() {
			ServerPlayerEntity owner = (ServerPlayerEntity) mob.getOwnerPlayer();
			if (owner == null) {
				return;
			}
			// The cooldown counts down every tick, including while heeling.
			if (strikeCooldown > 0) {
				strikeCooldown--;
			}
			LivingEntity target = mob.func_70638_az();
			// drop targets that are no longer legal or out of the leash
			if (target != null && !canFight(owner, mob, target)) {
				mob.func_70624_b(null);
				target = null;
			}
			// Acquisition runs every 8 ticks and only with no target held, so a held target is
			// never swapped for a higher-priority one.
			if (--scan <= 0) {
				scan = 8;
				if (target == null) {
					target = acquire(owner, mob);
					if (target != null) {
						mob.func_70624_b(target);
					}
				}
			}
			if (target != null) {
				mob.func_70671_ap().func_75651_a(target, 30F, 30F);
				// Reach grows by half the target's width. Example: a reach of 2.0 and a width of
				// 1.4 give 2.7 blocks.
				double reach = mob.partnerReach() + target.func_213311_cf() * 0.5D;
				if (mob.func_70068_e(target) <= reach * reach) {
					mob.func_70661_as().func_75499_g();
					if (strikeCooldown <= 0 && mob.func_70685_l(target)) {
						// The cooldown is set before the strike, so a miss still costs the full
						// interval.
						strikeCooldown = NpcFightMelee.pacedTicks(mob, mob.partnerStrikeTicks());
						mob.partnerStrike(target);
					}
				} else if (--repath <= 0 || mob.func_70661_as().func_75500_f()) {
					repath = 5;
					mob.func_70661_as().func_75497_a(target, speed);
				}
				return;
			}
			heel(owner);
		}

		/** Follows the owner, teleporting beside them when too far behind. */
		private void heel(ServerPlayerEntity owner) {
			mob.func_70671_ap().func_75651_a(owner, 10F, mob.func_70646_bf());
			double sq = mob.func_70068_e(owner);
			// Beyond 24 blocks the partner teleports, from 4.5 to 24 it follows, and under 2.5 it
			// stops. Between 2.5 and 4.5 the current path is left running, which keeps it from
			// stuttering.
			if (sq > CATCH_UP_RANGE * CATCH_UP_RANGE) {
				Vector3d flank = InuzukaPartnerCombat.besideOwner(owner, mob);
				if (flank != null) {
					// Smoke plays at both the departure spot and the arrival spot.
					InuzukaStoryVisuals.cloneSmokeAt(mob, mob.func_213303_ch(), false);
					mob.func_70661_as().func_75499_g();
					mob.func_70012_b(flank.field_72450_a, flank.field_72448_b, flank.field_72449_c, owner.field_70177_z, 0F);
					InuzukaStoryVisuals.cloneSmokeAt(mob, flank, false);
				}
			} else if (sq > FOLLOW_START * FOLLOW_START) {
				if (--repath <= 0 || mob.func_70661_as().func_75500_f()) {
					repath = 10;
					mob.func_70661_as().func_75497_a(owner, speed);
				}
			} else if (sq < FOLLOW_STOP * FOLLOW_STOP) {
				mob.func_70661_as().func_75499_g();
			}
		}
	}
}
