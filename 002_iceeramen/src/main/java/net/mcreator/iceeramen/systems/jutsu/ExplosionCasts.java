package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

/**
 * Shared server-side cast gates for explosion release techniques.
 */
final class ExplosionCasts {
	private ExplosionCasts() {}

	/** Server-side gate for starting any explosion release cast. */
	static boolean canStart(@Nullable ServerPlayerEntity player, String requirementId) {
		// Short-circuit order means a null player fails before any member is read.
		return player != null
				&& player.func_70089_S()
				&& !player.func_175149_v()
				&& player.field_70170_p instanceof ServerWorld
				&& !DeepForestEmergenceCastHelper.isCastingAnchored(player)
				&& !CombatControlStatusSystem.isJutsuSilenced(player)
				&& !JutsuCombatService.blocksJutsuForLiveExclusiveLockout(player, requirementId)
				// A held chidori or rasengan blocks a new cast
				&& !ChidoriInputNetwork.hasActiveHeldTechnique(player)
				&& !UzumakiJutsuEntities.hasActiveRasengan(player);
	}

	/**
	 * True when the owner is alive in the carrier's world and, for players, is not
	 * a spectator and either has copy authority or holds every use unlock.
	 */
	static boolean isOwnerAuthorized(@Nullable LivingEntity owner, Entity carrier,
			String requirementId) {
		if (owner == null || !owner.func_70089_S() || owner.field_70170_p != carrier.field_70170_p) {
			return false;
		}
		if (!(owner instanceof ServerPlayerEntity)) {
			// Non-player owners skip the spectator and unlock checks.
			return true;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		if (player.func_175149_v() || player.func_193105_t()) {
			return false;
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		// An unregistered requirement denies even holders of copy authority, since it is checked
		// first.
		if (requirement == null) {
			return false;
		}
		if (JutsuCopyAuthority.grants(player, requirementId)) {
			return true;
		}
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			// A null unlock or unlock id denies. An empty use-unlock list authorizes.
			if (unlock == null || unlock.getId() == null || !JutsuRequirementHelper.hasUnlock(player, unlock.getId())) {
				return false;
			}
		}
		return true;
	}
}
