package net.mcreator.iceeramen.systems.clanmissions;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.ShacklingStakesStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class ClanMissionSystem {
	public static final BlockPos HUNT_ITACHI_POS = new BlockPos(231, 93, -666);
	public static final BlockPos FATED_BROTHERS_ITACHI_POS = new BlockPos(233, 177, -665);

	/**
	 * Caps damage in phase 1 so that a hit that would carry the actor to half its max health or
	 * below stops exactly at half and starts the phase transition. Example: max 100 and health 70
	 * give threshold 50 and allowed 20, so a hit of 35 returns 20. If the owner is offline or
	 * there is no current attempt, the actor takes no damage at all.
	 */
	private static float normalizeHuntItachiPhaseDamage(ShinobiNpcEntity.CustomEntity actor, float amount) {
		if (actor == null || amount <= 0.0F || !(actor.field_70170_p instanceof ServerWorld) || actor.getOwnerUUID() == null) {
			return amount;
		}
		ServerWorld world = (ServerWorld) actor.field_70170_p;
		ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(actor.getOwnerUUID());
		ClanMissionWorldData data = ClanMissionWorldData.get(world);
		ClanMissionWorldData.HuntForItachiAttempt attempt = owner == null ? null : currentHuntAttempt(owner, actor);
		if (attempt == null) {
			return 0.0F;
		}
		// No damage gets through while a transition is pending.
		if (attempt.isTransitioning()) {
			return 0.0F;
		}
		if (attempt.getPhase() != 1) {
			return amount;
		}
		float threshold = actor.func_110138_aP() * 0.5F;
		float allowed = Math.max(0.0F, actor.func_110143_aJ() - threshold);
		// The 0.0001 margin makes a hit that lands within rounding of the threshold also start the
		// transition, rather than leaving the actor a sliver above half.
		if (amount + 0.0001F < allowed) {
			return amount;
		}
		// Jutsu entities are cleared and the target and path dropped before the transition, so
		// nothing from phase 1 keeps acting during the 30-tick pause.
		removeHuntAttemptJutsuEntities(world, attempt);
		attempt.beginTransition(world.func_82737_E() + 30L);
		data.markHuntForItachiDirty();
		actor.func_70624_b(null);
		actor.func_70661_as().func_75499_g();
		HuntForItachiCoordinator.cancelActiveAction(actor, attempt);
		sendHuntProgress(owner, "itachi_transition");
		return Math.min(amount, allowed);
	}

	private static float normalizeSurpassingSerpentPhaseDamage(ShinobiNpcEntity.CustomEntity actor, float amount) {
		if (actor == null || amount <= 0.0F || !(actor.field_70170_p instanceof ServerWorld) || actor.getOwnerUUID() == null) {
			return amount;
		}
		ServerWorld world = (ServerWorld) actor.field_70170_p;
		ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(actor.getOwnerUUID());
		ClanMissionWorldData data = ClanMissionWorldData.get(world);
		ClanMissionWorldData.SurpassingSerpentAttempt attempt = owner == null ? null : currentSurpassingSerpentAttempt(owner, actor);
		// Unlike the hunt, a missing attempt lets damage through unchanged here; only a pending
		// transition zeroes it.
		if (attempt == null || attempt.getPhase() != 1 || attempt.isTransitioning()) {
			return attempt != null && attempt.isTransitioning() ? 0.0F : amount;
		}
		float threshold = actor.func_110138_aP() * 0.5F;
		float allowed = Math.max(0.0F, actor.func_110143_aJ() - threshold);
		if (amount + 0.0001F < allowed) {
			return amount;
		}
		// This transition pauses for 40 ticks; the hunt uses 30.
		attempt.beginTransition(world.func_82737_E() + 40L);
		data.markSurpassingSerpentDirty();
		actor.func_70624_b(null);
		actor.func_70661_as().func_75499_g();
		sendSurpassingSerpentProgress(owner, 1, "transition");
		return Math.min(amount, allowed);
	}

	@Nullable private static ShinobiNpcEntity.CustomEntity clanNpc(@Nullable Entity entity) {
		return entity instanceof ShinobiNpcEntity.CustomEntity && isClanMissionActor((ShinobiNpcEntity.CustomEntity) entity) ? (ShinobiNpcEntity.CustomEntity) entity : null;
	}
	@Nullable private static ShinobiNpcEntity.CustomEntity resolveClanNpcSource(@Nullable Entity entity) {
		ShinobiNpcEntity.CustomEntity direct = clanNpc(entity);
		if (direct != null) {
			return direct;
		}
		if (entity instanceof ProjectileEntity) {
			Entity shooter = ((ProjectileEntity) entity).func_234616_v_();
			// A projectile that reports itself as its shooter was already rejected by clanNpc, so
			// it is not checked again.
			if (shooter != entity) {
				return clanNpc(shooter);
			}
		}
		return null;
	}

	/**
	 * Checks if a given shinobi npc is one of the actors involved in the clan missions
	 */
	public static boolean isClanMissionActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && (isTrainingKakashi(npc) || isContactOrochimaru(npc) || isBaseOrochimaru(npc) || isPrisoner(npc) || isSeveringBondsActor(npc)
				|| isSurpassingSerpentOrochimaru(npc) || isHuntForItachiActor(npc) || isFatedBrothersActor(npc)
				|| isItachiFugaku(npc) || isItachiHiruzen(npc) || isItachiDanzo(npc) || isItachiAnbuActor(npc) || isItachiShisui(npc) || isItachiNightActor(npc));
	}

	/**
	 * Checks whether the entity, or the shooter of a projectile, is a clan mission actor that gets no generic rewards
	 */
	public static boolean suppressesGenericRewards(@Nullable Entity entity) {
		return resolveClanNpcSource(entity) != null;
	}
	/**
	 * A LivingEntity argument resolves to this overload, which checks only the target itself and
	 * never looks at a projectile's shooter.
	 */
	public static boolean suppressesGenericRewards(@Nullable LivingEntity target) { return target instanceof ShinobiNpcEntity.CustomEntity && isClanMissionActor((ShinobiNpcEntity.CustomEntity) target); }
	/**
	 * True if the target is a mission actor, or if either source is one directly or through a
	 * projectile.
	 */
	public static boolean handlesDamageInteraction(@Nullable Entity trueSource, @Nullable Entity immediateSource, @Nullable LivingEntity target) {
		if (target instanceof ShinobiNpcEntity.CustomEntity && isClanMissionActor((ShinobiNpcEntity.CustomEntity) target)) {
			return true;
		}
		return resolveClanNpcSource(trueSource) != null || resolveClanNpcSource(immediateSource) != null;
	}

	/**
	 * Checks for clan mission actors whose behaviour is controlled externally
	 */
	public static boolean isExternallyControlled(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && (isContactOrochimaru(npc) || isBaseOrochimaru(npc) || isHuntDialogueActor(npc)
				|| isItachiFugaku(npc) || isItachiHiruzen(npc) || isItachiDanzo(npc) || isItachiShisui(npc));
	}
	public static boolean isNpcGoalControlled(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return isExternallyControlled(npc) || isSeveringBondsActor(npc)
				|| isSurpassingSerpentOrochimaru(npc) || isHuntCombatItachi(npc) || isFatedBrothersActor(npc) || isItachiAnbuActor(npc);
	}
	/**
	 * Returns true when collision should be skipped. Actors with no owner ignore everything. A
	 * player collides only if it is the owner. Other mission actors are always ignored. Any other
	 * entity collides only when its responsible player is the owner.
	 */
	public static boolean shouldIgnoreSeveringCollision(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable Entity other) {
		if (!isSeveringBondsActor(npc) && !isSurpassingSerpentOrochimaru(npc)
				&& !isHuntForItachiActor(npc) && !isFatedBrothersActor(npc)
				&& !isItachiAnbuActor(npc) && !isItachiNightActor(npc)
				&& !isItachiShisui(npc)
				&& !isItachiFugaku(npc) && !isItachiHiruzen(npc) && !isItachiDanzo(npc) || other == null
				|| npc.field_70170_p != other.field_70170_p || !(npc.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		java.util.UUID ownerId = npc.getOwnerUUID();
		if (ownerId == null) {
			return true;
		}
		if (other instanceof ServerPlayerEntity) {
			return !ownerId.equals(other.func_110124_au());
		}
		if (other instanceof ShinobiNpcEntity.CustomEntity && (isSeveringBondsActor((ShinobiNpcEntity.CustomEntity) other)
				|| isSurpassingSerpentOrochimaru((ShinobiNpcEntity.CustomEntity) other)
				|| isHuntForItachiActor((ShinobiNpcEntity.CustomEntity) other)
				|| isFatedBrothersActor((ShinobiNpcEntity.CustomEntity) other)
				|| isItachiAnbuActor((ShinobiNpcEntity.CustomEntity) other)
				|| isItachiNightActor((ShinobiNpcEntity.CustomEntity) other)
				|| isItachiShisui((ShinobiNpcEntity.CustomEntity) other))) {
			return true;
		}
		// Entities from a disallowed permanent source are ignored regardless of owner.
		if (isDisallowedPermanentSource(other)) {
			return true;
		}
		ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(other, (ServerWorld) npc.field_70170_p);
		return responsible == null || !ownerId.equals(responsible.func_110124_au());
	}

	/**
	 * Determines if given entity should be tracked by player
	 */
	public static boolean canTrack(ServerPlayerEntity viewer, Entity entity) {
		// Private effects are tracked only by their owning player; a null viewer or offline owner
		// hides them.
		if (isItachiNightEffect(entity)) {
			ServerPlayerEntity owner = getItachiNightPrivateViewer(entity);
			return viewer != null && owner != null && viewer.func_110124_au().equals(owner.func_110124_au());
		}
		if (isItachiAnbuProjectile(entity)) {
			ServerPlayerEntity owner = getItachiAnbuPrivateViewer(entity);
			return viewer != null && owner != null && viewer.func_110124_au().equals(owner.func_110124_au());
		}
		if (isHuntJutsuEntity(entity)) {
			ServerPlayerEntity owner = getHuntPrivateViewer(entity);
			return viewer != null && owner != null && viewer.func_110124_au().equals(owner.func_110124_au());
		}
		if (hasSeveringSaiJutsuMetadata(entity)) {
			ServerPlayerEntity owner = getSeveringSaiPrivateViewer(entity);
			return viewer != null && owner != null && viewer.func_110124_au().equals(owner.func_110124_au());
		}
		// A Rasengan cast by a severing actor shares that actor's visibility rule.
		if (entity instanceof UzumakiJutsuEntities.RasenganEntity) {
			LivingEntity effectOwner = ((UzumakiJutsuEntities.RasenganEntity) entity).getOwnerLiving();
			if (effectOwner instanceof ShinobiNpcEntity.CustomEntity && isSeveringBondsActor((ShinobiNpcEntity.CustomEntity) effectOwner)) {
				ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) effectOwner;
				return viewer != null && actor.getOwnerUUID() != null && actor.getOwnerUUID().equals(viewer.func_110124_au()) && isCurrentSeveringActor(viewer, actor);
			}
		}
		// Entities that are not shinobi NPCs and carry no private tags are visible to everyone.
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
			return true;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		if (isContactOrochimaru(npc)) {
			return isCurrentContactActor(viewer, npc);
		}
		if (isItachiFugaku(npc)) {
			return viewer != null && isActiveAtStage(viewer, "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing");
		}
		if (isItachiHiruzen(npc)) {
			return viewer != null && (isActiveAtStage(viewer, "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing")
					|| isActiveAtStage(viewer, "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing"));
		}
		if (isItachiDanzo(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentItachiDanzoActor(viewer, npc) && isActiveAtStage(viewer, "iceeramen:itachi_night_of_tragedy", "danzo_ultimatum");
		}
		if (isSeveringBondsActor(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentSeveringActor(viewer, npc);
		}
		if (isSurpassingSerpentOrochimaru(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentSurpassingSerpentActor(viewer, npc);
		}
		if (isHuntForItachiActor(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentHuntActor(viewer, npc);
		}
		if (isFatedBrothersActor(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentFatedBrothersActor(viewer, npc);
		}
		if (isItachiAnbuActor(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentItachiAnbuActor(viewer, npc);
		}
		if (isItachiShisui(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au()) && isCurrentItachiShisuiActor(viewer, npc);
		}
		if (isItachiNightActor(npc)) {
			return viewer != null && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(viewer.func_110124_au())
					&& isCurrentItachiNightActor(viewer, npc) && isActiveAtStage(viewer, "iceeramen:itachi_night_of_tragedy", "uchiha_district");
		}
		// Shinobi NPCs outside every mission category are visible to everyone.
		return true;
	}
	// -------------------------------------------------------------------------
	// Hunt for Itachi private combat
	// -------------------------------------------------------------------------

	@Nullable
	public static java.util.UUID getHuntJutsuAttemptId(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity owner) {
		ClanMissionWorldData.HuntForItachiAttempt attempt = currentPrivateItachiCombatAttempt(owner, itachi);
		return attempt != null && isValidHuntItachiJutsuCast(itachi, owner, attempt.getAttemptId()) ? attempt.getAttemptId() : null;
	}

	/**
	 * Valid only when both are alive, the owner is not spectating, they share a world, Itachi is
	 * neither rooted nor silenced, the mission is tracked, the owner is within 96 blocks of the
	 * anchor, and the current attempt matches the expected id and is not transitioning.
	 */
	public static boolean isValidHuntItachiJutsuCast(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity owner, @Nullable java.util.UUID expectedAttemptId) {
		if (itachi == null || owner == null || expectedAttemptId == null || !itachi.func_70089_S() || !owner.func_70089_S() || owner.func_175149_v()
				|| itachi.field_70170_p != owner.field_70170_p || !(itachi.field_70170_p instanceof ServerWorld)
				|| (!isHuntCombatItachi(itachi) && !isFatedBrothersActor(itachi)) || CombatControlStatusSystem.isMovementRooted(itachi)
				|| CombatControlStatusSystem.isJutsuSilenced(itachi)) {
			return false;
		}
		String missionId = privateItachiMissionId(itachi);
		BlockPos anchor = HUNT_ITACHI_POS;
		if ("iceeramen:sasuke_fated_brothers".equals(missionId)) {
			ClanMissionWorldData.FatedBrothersAttempt sequence = currentFatedBrothersAttempt(owner, itachi);
			if (sequence == null) {
				return false;
			}
			// Fated brothers checkpoint 2 fights at the upper position, so range is measured from
			// there.
			anchor = sequence.getCheckpoint() == 2 ? FATED_BROTHERS_ITACHI_POS : HUNT_ITACHI_POS;
		}
		// Squared distance avoids a square root; 96 * 96 = 9216.
		if (!isActiveTracked(owner, missionId) || squaredDistance(owner, anchor) > 96.0 * 96.0) {
			return false;
		}
		// The attempt is fetched again so that an id from an earlier attempt is rejected.
		ClanMissionWorldData.HuntForItachiAttempt attempt = currentPrivateItachiCombatAttempt(owner, itachi);
		return attempt != null && expectedAttemptId.equals(attempt.getAttemptId()) && !attempt.isTransitioning();
	}

	/**
	 * Tags the entity in persistent data so later checks can link it to its attempt and owner.
	 * Attempt data always lives in the overworld, whatever dimension the fight is in.
	 */
	public static boolean registerHuntJutsuEntity(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity owner, Entity entity, java.util.UUID expectedAttemptId) {
		if (entity == null || entity.field_70170_p != itachi.field_70170_p || !isValidHuntItachiJutsuCast(itachi, owner, expectedAttemptId)) {
			return false;
		}
		ServerWorld overworld = owner.func_184102_h() == null ? null : owner.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return false;
		}
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		String missionId = privateItachiMissionId(itachi);
		ClanMissionWorldData.HuntForItachiAttempt attempt = privateItachiCombatAttempt(data, owner.func_110124_au(), missionId);
		if (attempt == null || !expectedAttemptId.equals(attempt.getAttemptId())) {
			return false;
		}
		entity.getPersistentData().func_186854_a("iceeramen_hunt_source_attempt", expectedAttemptId);
		entity.getPersistentData().func_186854_a("iceeramen_hunt_source_owner", owner.func_110124_au());
		entity.getPersistentData().func_74778_a("iceeramen_hunt_source_mission", missionId);
		entity.getPersistentData().func_74757_a("iceeramen_hunt_private_effect", true);
		// Listing the entity on the attempt is what lets isCurrentHuntJutsuEntity accept it.
		attempt.addActiveProjectileId(entity.func_110124_au());
		if ("iceeramen:sasuke_fated_brothers".equals(missionId)) {
			data.markFatedBrothersDirty();
		} else {
			data.markHuntForItachiDirty();
		}
		return true;
	}

	/**
	 * Marks data dirty only when the entity was actually listed on the attempt.
	 */
	public static void unregisterHuntJutsuEntity(Entity entity) {
		if (!isHuntJutsuEntity(entity) || entity.func_184102_h() == null) {
			return;
		}
		java.util.UUID ownerId = entity.getPersistentData().func_186857_a("iceeramen_hunt_source_owner");
		ServerWorld overworld = entity.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return;
		}
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		String missionId = entity.getPersistentData().func_74779_i("iceeramen_hunt_source_mission");
		ClanMissionWorldData.HuntForItachiAttempt attempt = privateItachiCombatAttempt(data, ownerId, missionId);
		if (attempt != null && attempt.getActiveProjectileIds().contains(entity.func_110124_au())) {
			attempt.removeActiveProjectileId(entity.func_110124_au());
			if ("iceeramen:sasuke_fated_brothers".equals(missionId)) {
				data.markFatedBrothersDirty();
			} else {
				data.markHuntForItachiDirty();
			}
		}
	}

	/**
	 * All four tags must be present, and the mission must be one of the two Itachi fights.
	 */
	public static boolean isHuntJutsuEntity(@Nullable Entity entity) {
		return entity != null && entity.getPersistentData().func_186855_b("iceeramen_hunt_source_attempt") && entity.getPersistentData().func_186855_b("iceeramen_hunt_source_owner")
				&& ("iceeramen:sasuke_hunt_for_itachi".equals(entity.getPersistentData().func_74779_i("iceeramen_hunt_source_mission")) || "iceeramen:sasuke_fated_brothers".equals(entity.getPersistentData().func_74779_i("iceeramen_hunt_source_mission"))) && entity.getPersistentData().func_74767_n("iceeramen_hunt_private_effect");
	}

	/**
	 * Records the attempt on the player only when a current hunt entity hits its own owner.
	 */
	public static void markHuntShacklingStatus(@Nullable Entity source, @Nullable LivingEntity target) {
		if (!isCurrentHuntJutsuEntity(source) || !(target instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity owner = getHuntPrivateViewer(source);
		if (owner == null || owner != target) {
			return;
		}
		target.getPersistentData().func_186854_a("iceeramen_hunt_shackling_attempt", source.getPersistentData().func_186857_a("iceeramen_hunt_source_attempt"));
	}

	/**
	 * Clears shackling only if it belongs to this attempt, either through the player marker or
	 * through a private shackling session; shackling from other sources is left alone.
	 */
	private static void clearHuntShacklingStatus(ServerPlayerEntity owner, @Nullable java.util.UUID attemptId) {
		if (owner == null || attemptId == null) {
			return;
		}
		boolean legacyMarked = owner.getPersistentData().func_186855_b("iceeramen_hunt_shackling_attempt")
				&& attemptId.equals(owner.getPersistentData().func_186857_a("iceeramen_hunt_shackling_attempt"));
		if (!legacyMarked && !ShacklingStakesStatusSystem.isPrivateMissionSession(owner, attemptId)) {
			return;
		}
		ShacklingStakesStatusSystem.clear(owner);
		owner.getPersistentData().func_82580_o("iceeramen_hunt_shackling_attempt");
	}

	/**
	 * Current means: the owner is online in the same dimension and still tracks the mission, and
	 * the attempt is active, not transitioning, has the same id and still lists this entity.
	 */
	public static boolean isCurrentHuntJutsuEntity(@Nullable Entity entity) {
		if (!isHuntJutsuEntity(entity) || entity.func_184102_h() == null || !(entity.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		java.util.UUID ownerId = entity.getPersistentData().func_186857_a("iceeramen_hunt_source_owner");
		java.util.UUID attemptId = entity.getPersistentData().func_186857_a("iceeramen_hunt_source_attempt");
		String missionId = entity.getPersistentData().func_74779_i("iceeramen_hunt_source_mission");
		ServerPlayerEntity owner = entity.func_184102_h().func_184103_al().func_177451_a(ownerId);
		ServerWorld overworld = entity.func_184102_h().func_71218_a(World.field_234918_g_);
		if (owner == null || overworld == null || owner.field_70170_p != entity.field_70170_p || !isActiveTracked(owner, missionId)) {
			return false;
		}
		ClanMissionWorldData.HuntForItachiAttempt attempt = privateItachiCombatAttempt(ClanMissionWorldData.get(overworld), ownerId, missionId);
		if (attempt == null || !attempt.isActive() || attempt.isTransitioning() || !attemptId.equals(attempt.getAttemptId()) || !attempt.getActiveProjectileIds().contains(entity.func_110124_au())) {
			return false;
		}
		// A non-projectile, or a shooter that is not a shinobi NPC, passes; an NPC shooter must be
		// the owner's current private Itachi actor.
		Entity shooter = entity instanceof ProjectileEntity ? ((ProjectileEntity) entity).func_234616_v_() : null;
		return !(shooter instanceof ShinobiNpcEntity.CustomEntity) || isCurrentPrivateItachiActor(owner, (ShinobiNpcEntity.CustomEntity) shooter);
	}

}
