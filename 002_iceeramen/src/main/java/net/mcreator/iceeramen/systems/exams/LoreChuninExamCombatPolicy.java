/*
 * Maps both sides of a hit to responsible player ids through ShinobiPartyRelations, and lets
 * LoreChuninEventService.combatDecision rule on them.
 */
package net.mcreator.iceeramen.systems.exams;

import java.util.UUID;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;

/** Exam-specific peer combat policy. A decision of 0 blocks the hit, -1 means no decision. */
public final class LoreChuninExamCombatPolicy {
	private LoreChuninExamCombatPolicy() {}

	/**
	 * Returns -1 without asking for a ruling when either side is null, the sides are in different
	 * worlds or the world isn't a ServerWorld. A side flagged by isPveCombatNpcSource counts as no
	 * player, so if both sides reduce to null no ruling is requested.
	 */
	public static int decision(Entity attacker, Entity victim) {
		if (attacker == null || victim == null || attacker.field_70170_p != victim.field_70170_p
				|| !(victim.field_70170_p instanceof ServerWorld))
			return -1;
		ServerWorld world = (ServerWorld) victim.field_70170_p;
		UUID a = ShinobiPartyRelations.isPveCombatNpcSource(attacker, world) ? null
				: ShinobiPartyRelations.resolveResponsiblePlayerId(attacker, world);
		UUID v = ShinobiPartyRelations.isPveCombatNpcSource(victim, world) ? null
				: ShinobiPartyRelations.resolveResponsiblePlayerId(victim, world);
		return a == null && v == null ? -1 : LoreChuninEventService.combatDecision(a, v);
	}

	/**
	 * A victim whose responsible player is combat-locked is always protected. Otherwise the
	 * candidates are tried in order: func_76346_g, then func_76364_f, then the current responsible
	 * source. The first result that isn't negative is used, and -1 comes back if none gives a
	 * ruling.
	 */
	public static int decision(DamageSource source, LivingEntity victim) {
		if (source == null || victim == null || !(victim.field_70170_p instanceof ServerWorld)) return -1;
		ServerWorld world = (ServerWorld) victim.field_70170_p;
		UUID protectedId = ShinobiPartyRelations.resolveResponsiblePlayerId(victim, world);
		if (protectedId != null && LoreChuninEventService.isCombatLocked(protectedId))
			return 0;
		Entity attacker = source.func_76346_g();
		int d = decision(attacker, victim);
		if (d < 0) d = decision(source.func_76364_f(), victim);
		if (d < 0) d = decision(ShinobiDamageFeedbackAttribution.getCurrentResponsibleSource(), victim);
		return d;
	}

	public static boolean blocks(Entity attacker, Entity victim) {
		return decision(attacker, victim) == 0;
	}
}
