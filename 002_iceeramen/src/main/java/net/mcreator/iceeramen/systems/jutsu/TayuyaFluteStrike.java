/*
 * Runs a server-side, per-NPC strike sequence that cast starts and the living-update handler
 * advances once per tick. cast checks canCast, stops any flute, starts a pose and records a Strike
 * keyed by the NPC. Each tick the NPC holds still through the windup, then decides once whether
 * the target is still held: if not, it stands frozen for FOOLED_TICKS; if so, it hops beside the
 * target, swings, deals damage only if the hold survived, and steps back. Every path out goes
 * through finish, which drops the entry and ends the pose.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightMelee;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tayuya's flute strike: a hop-in melee hit on a target held by genjutsu, rooting or a full stun. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TayuyaFluteStrike {
	public static final String ID = "npc_flute_strike";
	/**
	 * These tick counts are measured against world time from the moment cast runs.
	 */
	public static final int WINDUP_TICKS = 16;
	public static final int HOP_TICKS = 8;
	public static final int FOOLED_TICKS = 30;
	/**
	 * Compared against squared distance, so the limit is 196.
	 */
	public static final double RANGE = 14.0D;
	public static final float DAMAGE_MULTIPLIER = 3.4F;
	public static final int COOLDOWN_TICKS = 200;
	/**
	 * At most one strike per NPC; canCast refuses while an entry exists.
	 */
	private static final Map<LivingEntity, Strike> STRIKES = new WeakHashMap<>();

	private TayuyaFluteStrike() {
	}

	/**
	 * Any one of genjutsu, rooting or full stun counts as held.
	 */
	public static boolean isHeld(@Nullable LivingEntity target) {
		return target != null && (GenjutsuSessions.isActive(target)
				|| CombatControlStatusSystem.isMovementRooted(target)
				|| CombatControlStatusSystem.isFullyStunned(target));
	}

	/**
	 * Also refuses while a phantom-sound phrase is playing or the cursed-seal transformation runs,
	 * and requires the target to be held, within RANGE and to pass the final check against the
	 * NPC.
	 */
	public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		return npc != null && target != null && npc.func_70089_S() && target.func_70089_S()
				&& npc.field_70170_p instanceof ServerWorld
				&& !STRIKES.containsKey(npc) && !TayuyaPhantomSoundChains.isPlayingPhrase(npc)
				&& !TayuyaCursedSeal.isTransforming(npc) && isHeld(target)
				&& npc.func_70068_e(target) <= RANGE * RANGE
				&& npc.func_70685_l(target);
	}

	public static boolean cast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (!canCast(npc, target))
			return false;
		long now = npc.field_70170_p.func_82737_E();
		TayuyaFlute.stop(npc);
		StoryKitPose.PoseEntity pose = StoryKitPose.start(npc, 12);
		STRIKES.put(npc, new Strike(target.func_110124_au(), now, pose));
		// Raises the cast cooldown to at least 36 without shortening a longer one.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 36));
		npc.func_70661_as().func_75499_g();
		NpcFightRuntime.bark(npc, "flute_strike");
		return true;
	}

	public static boolean isStriking(@Nullable LivingEntity npc) {
		return npc != null && STRIKES.containsKey(npc);
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity npc = event.getEntityLiving();
		// Client entities leave before STRIKES is read: its weak keys purge on every read, which
		// the client thread must not race with the server thread's writes.
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K)
			return;
		// Cheap exit for the common tick when no strike is running anywhere.
		if (STRIKES.isEmpty())
			return;
		Strike strike = STRIKES.get(npc);
		if (strike == null)
			return;
		// A strike on an NPC that died or is not a custom shinobi is still cleaned up.
		if (!npc.func_70089_S() || !(npc instanceof ShinobiNpcEntity.CustomEntity)) {
			finish(npc, strike);
			return;
		}
		ShinobiNpcEntity.CustomEntity shinobi = (ShinobiNpcEntity.CustomEntity) npc;
		ServerWorld world = (ServerWorld) shinobi.field_70170_p;
		long age = world.func_82737_E() - strike.start;
		// The target is looked up by UUID every tick, so a target that leaves the world ends the
		// strike.
		Entity foundTarget = world.func_217461_a(strike.target);
		LivingEntity target = foundTarget instanceof LivingEntity && foundTarget.func_70089_S()
				? (LivingEntity) foundTarget
				: null;
		if (target == null || CombatControlStatusSystem.isFullyStunned(shinobi)
				|| NpcFightRuntime.isFightOver(shinobi)) {
			finish(shinobi, strike);
			return;
		}
		shinobi.func_70671_ap().func_75651_a(target, 40.0F, 40.0F);
		// Fooled phase: navigation is cleared and only downward vertical motion is kept, so the
		// NPC can fall but not drift; it finishes once world time reaches fooledUntil.
		if (strike.fooledUntil > 0L) {
			shinobi.func_70661_as().func_75499_g();
			shinobi.func_213293_j(0.0D, Math.min(0.0D, shinobi.func_213322_ci().field_72448_b), 0.0D);
			if (world.func_82737_E() >= strike.fooledUntil)
				finish(shinobi, strike);
			return;
		}
		// Ages 0 to 15 hold the NPC still in the same way.
		if (age < WINDUP_TICKS) {
			shinobi.func_70661_as().func_75499_g();
			shinobi.func_213293_j(0.0D, Math.min(0.0D, shinobi.func_213322_ci().field_72448_b), 0.0D);
			return;
		}
		// Runs exactly once, at age 16; hopFrom is captured here so the hop interpolates from the
		// position where it began.
		if (age == WINDUP_TICKS) {
			if (!isHeld(target)) {
				strike.fooledUntil = world.func_82737_E() + FOOLED_TICKS;
				if (strike.pose != null)
					strike.pose.end();
				NpcFightRuntime.bark(shinobi, "strike_fooled");
				return;
			}
			strike.hopFrom = shinobi.func_213303_ch();
		}
		// Smoothstep hop toward a spot just in front of the target, with a sine arc for height.
		Vector3d side = target.func_213303_ch().func_178787_e(towardFrom(target, shinobi).func_186678_a(1.25D));
		Vector3d sideFrom = strike.hopFrom == null ? shinobi.func_213303_ch() : strike.hopFrom;
		// Age 16 gives t = 1/8 and age 23 gives t = 1, so the hop spans eight ticks.
		float t = MathHelper.func_76131_a((age - WINDUP_TICKS + 1L) / (float) HOP_TICKS, 0.0F, 1.0F);
		// Smoothstep easing: t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
		float eased = t * t * (3.0F - 2.0F * t);
		// The sine term adds up to 0.9 blocks of height, peaking at t = 0.5.
		Vector3d hopPos = sideFrom.func_178787_e(side.func_178788_d(sideFrom).func_186678_a(eased))
				.func_72441_c(0.0D, Math.sin(Math.PI * t) * 0.9D, 0.0D);
		shinobi.func_213317_d(hopPos.func_178788_d(shinobi.func_213303_ch()));
		shinobi.field_70133_I = true;
		shinobi.field_70143_R = 0.0F;
		// The swing fires once the hop completes, or earlier when within 2.4 blocks, since 5.76 is
		// 2.4 squared.
		if (t < 1.0F && shinobi.func_70068_e(target) > 5.76D)
			return;
		shinobi.func_184609_a(Hand.MAIN_HAND);
		if (strike.pose != null)
			strike.pose.accent(2);
		// The hold is checked again at contact; if it broke during the hop, the swing plays but
		// deals no damage.
		if (isHeld(target)) {
			float damage = NpcFightMelee.strikeDamage(shinobi) * DAMAGE_MULTIPLIER;
			ShinobiDamageFeedbackAttribution.attack(shinobi, target, DamageSource.func_76358_a(shinobi), damage);
			// A landed hit ends the target's genjutsu session.
			if (GenjutsuSessions.isActive(target))
				GenjutsuSessions.end(target, GenjutsuSessions.EndReason.ENDED);
			NpcFightRuntime.bark(shinobi, "flute_strike_hit");
			for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(shinobi))
				JutsuVisualBurstNetwork.sendTo(viewer, 53,
						target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.8D, 0.0D),
						towardFrom(shinobi, target),
						0.8F, 9, shinobi.func_145782_y() ^ (int) age);
		}
		// The fallback push away from the target is applied only when the animation bridge reports
		// that it needs one.
		Vector3d back = towardFrom(target, shinobi);
		if (EpicFightNpcAnimationBridge.playStepBackward(shinobi)
				== EpicFightNpcAnimationBridge.HitOwnership.FALLBACK_REQUIRED) {
			shinobi.func_213293_j(back.field_72450_a * 0.95D, 0.45D, back.field_72449_c * 0.95D);
			shinobi.field_70133_I = true;
		}
		// A strike always ends after its single swing, hit or miss.
		finish(shinobi, strike);
	}

	/**
	 * Returns a horizontal unit vector from one entity toward the other, falling back to
	 * StoryKitVisuals.facing when the two are within 0.001 blocks horizontally and no direction
	 * can be formed.
	 */
	private static Vector3d towardFrom(LivingEntity from, LivingEntity to) {
		Vector3d d = to.func_213303_ch().func_178788_d(from.func_213303_ch());
		double flat = Math.sqrt(d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c);
		return flat < 0.001D ? StoryKitVisuals.facing(from.field_70761_aq)
				: new Vector3d(d.field_72450_a / flat, 0.0D, d.field_72449_c / flat);
	}

	/**
	 * The entry is removed before the pose is ended.
	 */
	private static void finish(LivingEntity npc, Strike strike) {
		STRIKES.remove(npc);
		if (strike.pose != null && strike.pose.func_70089_S())
			strike.pose.end();
	}

	/**
	 * hopFrom stays null until the hop begins, and a fooledUntil of 0 means the strike was not
	 * fooled.
	 */
	private static final class Strike {
		final UUID target;
		final long start;
		@Nullable
		final StoryKitPose.PoseEntity pose;
		@Nullable
		Vector3d hopFrom;
		long fooledUntil;

		Strike(UUID target, long start, @Nullable StoryKitPose.PoseEntity pose) {
			this.target = target;
			this.start = start;
			this.pose = pose;
		}
	}
}
