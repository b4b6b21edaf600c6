/*
 * After a player's Flying Thunder God teleport, turns a held Chidori or Rasengan into an immediate
 * impact on the target when the player lands in close contact. tryActivateAfterTeleport checks
 * contact with isValidPostTeleportContact, reads both active techniques, lets select choose
 * exactly one, faces the owner toward the target and hands the chosen technique a
 * NamikazeComboDamage. observeDamage lets callers learn whether an attack really reduced health or
 * absorption.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.BooleanSupplier;

import net.minecraft.command.arguments.EntityAnchorArgument;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerWorld;

/** Post-teleport contact follow-up with a primed Chidori or Rasengan. */
final class NamikazePrimedHandFollowUp {
	/**
	 * Largest allowed straight-line gap between the two bounding boxes, in blocks.
	 */
	static final double MAX_POST_TELEPORT_BODY_GAP_BLOCKS = 2.0D;

	enum Technique {
		NONE, CHIDORI, RASENGAN
	}

	private NamikazePrimedHandFollowUp() {
	}

	static Technique select(final boolean chidoriReady, final boolean rasenganReady) {
		// Both ready or neither ready yields NONE, so an ambiguous pair never fires; (true, false)
		// gives CHIDORI.
		if (chidoriReady == rasenganReady) {
			return Technique.NONE;
		}
		return chidoriReady ? Technique.CHIDORI : Technique.RASENGAN;
	}

	static boolean tryActivateAfterTeleport(final ServerPlayerEntity owner, final LivingEntity target,
			final boolean kunaiDamageLanded) {
		if (!isValidPostTeleportContact(owner, target)) {
			return false;
		}
		final LightningJutsuEntities.ChidoriEntity chidori = ChidoriJutsuCastHelper.getActiveChidori(owner);
		// Chidori counts only when formed, carrying this exact requirement id, and the owner is
		// neither rooted nor silenced. Rasengan only needs to be armed.
		final boolean chidoriReady = chidori != null && chidori.isFormed()
				&& "sasuke_uchiha_chidori".equals(chidori.getRequirementId())
				&& !CombatControlStatusSystem.isMovementRooted(owner)
				&& !CombatControlStatusSystem.isJutsuSilenced(owner);
		final UzumakiJutsuEntities.RasenganEntity rasengan = UzumakiJutsuCastHelper.getActiveRasengan(owner);
		final boolean rasenganReady = rasengan != null && rasengan.isArmed();
		final Technique technique = select(chidoriReady, rasenganReady);
		if (technique == Technique.NONE) {
			return false;
		}
		owner.func_200618_a(EntityAnchorArgument.Type.EYES, target, EntityAnchorArgument.Type.EYES);
		// The combo carries 30 bonus damage only when the kunai's own damage landed, otherwise 0.
		final NamikazeComboDamage combo = new NamikazeComboDamage(owner.func_110124_au(), target.func_110124_au(),
				kunaiDamageLanded ? 30.0F : 0.0F);
		return technique == Technique.CHIDORI ? chidori.beginTeleportedImpact(owner, target, combo)
				: rasengan.beginImpact(owner, target, combo);
	}

	/**
	 * The attack's boolean result is discarded; the answer comes only from comparing health and
	 * absorption before and after.
	 */
	static boolean observeDamage(final LivingEntity target, final BooleanSupplier attack) {
		final float beforeHealth = target.func_110143_aJ();
		final float beforeAbsorption = target.func_110139_bj();
		attack.getAsBoolean();
		return YamatoWoodClonePassiveSystem.didLivingDamageLand(beforeHealth, beforeAbsorption, target);
	}

	static boolean isValidPostTeleportContact(final ServerPlayerEntity owner, final LivingEntity target) {
		if (owner == null || target == null || !(owner.field_70170_p instanceof ServerWorld) || owner.field_70170_p.field_72995_K
				|| owner.field_71135_a == null || !owner.func_70089_S() || owner.field_70128_L || owner.func_175149_v()
				|| owner.field_70170_p != target.field_70170_p
				|| !FlyingThunderGodKunaiCastHelper.isOwnerStillAuthorized(owner)
				|| !FlyingThunderGodKunaiCastHelper.isUsableTarget(owner, target)
				|| !ChidoriTechniqueSupport.isValidTarget(owner, target)) {
			return false;
		}
		final AxisAlignedBB ownerBody = owner.func_174813_aQ();
		final AxisAlignedBB targetBody = target.func_174813_aQ();
		return isWithinPostTeleportAdjacency(ownerBody, targetBody)
				&& AimedTargetingSupport.hasLineOfSight(owner, target);
	}

	/**
	 * The distance is measured between box surfaces, not centers. X ranges [0,0.6] and [2,2.6]
	 * give a gap of 1.4; with Y and Z overlapping, 1.96 is at most 4, so they count as adjacent.
	 */
	static boolean isWithinPostTeleportAdjacency(final AxisAlignedBB ownerBody,
			final AxisAlignedBB targetBody) {
		if (ownerBody == null || targetBody == null) {
			return false;
		}
		final double dx = axisGap(ownerBody.field_72340_a, ownerBody.field_72336_d, targetBody.field_72340_a, targetBody.field_72336_d);
		final double dy = axisGap(ownerBody.field_72338_b, ownerBody.field_72337_e, targetBody.field_72338_b, targetBody.field_72337_e);
		final double dz = axisGap(ownerBody.field_72339_c, ownerBody.field_72334_f, targetBody.field_72339_c, targetBody.field_72334_f);
		final double limit = MAX_POST_TELEPORT_BODY_GAP_BLOCKS;
		return dx * dx + dy * dy + dz * dz <= limit * limit;
	}

	private static double axisGap(final double ownerMin, final double ownerMax,
			final double targetMin, final double targetMax) {
		if (ownerMax < targetMin) {
			return targetMin - ownerMax;
		}
		if (targetMax < ownerMin) {
			return ownerMin - targetMax;
		}
		return 0.0D;
	}
}
