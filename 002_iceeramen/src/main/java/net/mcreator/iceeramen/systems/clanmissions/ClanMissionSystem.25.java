package net.mcreator.iceeramen.systems.clanmissions;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

public final class ClanMissionSystem {
	/**
	 * Centre of the hunt arena. isAuthorizedHuntSource accepts damage only while the player is
	 * within 96 blocks of it, compared as a squared distance (96 * 96 = 9216).
	 */
	public static final BlockPos HUNT_ITACHI_POS = new BlockPos(231, 93, -666);

	/**
	 * Decides whether a damage source counts toward this player's night attempt. The first
	 * accepted non-player source is stamped with the attempt and owner ids, so later calls read
	 * the stamp instead of re-deriving it.
	 */
	private static boolean belongsToItachiNightAttempt(@Nullable Entity entity, ClanMissionWorldData.ItachiNightAttempt attempt,
			ServerWorld world, ServerPlayerEntity owner, boolean directlyAttributedToPlayer) {
		// A null source has no attacker to check, so it is accepted.
		if (entity == null)
			return true;
		if (entity instanceof ServerPlayerEntity)
			return owner.func_110124_au().equals(entity.func_110124_au());
		// The mission's own actors never count as a source, even when they carry a stamp.
		if (entity instanceof ShinobiNpcEntity.CustomEntity && isItachiNightActor((ShinobiNpcEntity.CustomEntity) entity))
			return false;
		net.minecraft.nbt.CompoundNBT sourceData = entity.getPersistentData();
		// A stamped source is judged only by its stamp. It must match the current attempt id, and
		// the owner too when an owner was stamped. A stale stamp from an earlier attempt always
		// fails.
		if (sourceData.func_186855_b("iceeramen_itachi_night_source_attempt"))
			return attempt.getAttemptId() != null
					&& attempt.getAttemptId().equals(sourceData.func_186857_a("iceeramen_itachi_night_source_attempt"))
					&& (!sourceData.func_186855_b("iceeramen_itachi_night_source_owner")
							|| owner.func_110124_au().equals(sourceData.func_186857_a("iceeramen_itachi_night_source_owner")));
		if (attempt.getAttemptId() == null)
			return false;
		boolean ownedCombatant = entity instanceof ShadowCloneEntity || ShinobiSquadSystem.isSquadNpc(entity);
		// Clamped at 0 so a start tick later than the world time cannot give a negative age. For
		// example, a start at 1000 and a world time of 1050 give an age of 50, so a source with
		// field_70173_aa of 53 is rejected and 52 is accepted. Shadow clones and squad NPCs skip
		// this check.
		long attemptAge = Math.max(0L, world.func_82737_E() - attempt.getAttemptStartedTick());
		if (!ownedCombatant && entity.field_70173_aa > attemptAge + 2L)
			return false;
		if (entity instanceof net.minecraft.entity.projectile.ProjectileEntity) {
			Entity shooter = ((net.minecraft.entity.projectile.ProjectileEntity) entity).func_234616_v_();
			// A projectile is judged by its shooter, and the shooter is never treated as direct. A
			// projectile with no shooter, or one that is its own shooter, counts only when the
			// caller marked it as direct.
			if (shooter != null && shooter != entity) {
				if (!belongsToItachiNightAttempt(shooter, attempt, world, owner, false))
					return false;
			} else if (!directlyAttributedToPlayer) {
				return false;
			}
		} else {
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			if (responsible == null || !owner.func_110124_au().equals(responsible.func_110124_au()))
				return false;
		}
		// The stamp is written only after every check has passed, so a rejected source stays
		// unstamped and is re-evaluated on its next hit.
		sourceData.func_186854_a("iceeramen_itachi_night_source_attempt", attempt.getAttemptId());
		sourceData.func_186854_a("iceeramen_itachi_night_source_owner", owner.func_110124_au());
		return true;
	}

	/**
	 * Same rules as the night variant, with one difference: any player is accepted here, not just
	 * the owner.
	 */
	private static boolean belongsToItachiAnbuAttempt(@Nullable Entity entity, ClanMissionWorldData.ItachiAnbuAttempt attempt, ServerWorld world,
			ServerPlayerEntity owner, boolean directlyAttributedToPlayer) {
		if (entity == null || entity instanceof ServerPlayerEntity)
			return true;
		if (entity instanceof ShinobiNpcEntity.CustomEntity && isItachiAnbuActor((ShinobiNpcEntity.CustomEntity) entity))
			return false;
		net.minecraft.nbt.CompoundNBT sourceData = entity.getPersistentData();
		if (sourceData.func_186855_b("iceeramen_itachi_anbu_source_attempt"))
			return attempt.getAttemptId() != null && attempt.getAttemptId()
					.equals(sourceData.func_186857_a("iceeramen_itachi_anbu_source_attempt"))
					&& (!sourceData.func_186855_b("iceeramen_itachi_anbu_source_owner")
					|| owner.func_110124_au().equals(sourceData.func_186857_a("iceeramen_itachi_anbu_source_owner")));
		if (attempt.getAttemptId() == null)
			return false;
		boolean ownedCombatant = entity instanceof ShadowCloneEntity || ShinobiSquadSystem.isSquadNpc(entity);
		long attemptAge = Math.max(0L, world.func_82737_E() - attempt.getAttemptStartedTick());
		if (!ownedCombatant && entity.field_70173_aa > attemptAge + 2L)
			return false;
		if (entity instanceof net.minecraft.entity.projectile.ProjectileEntity) {
			Entity shooter = ((net.minecraft.entity.projectile.ProjectileEntity) entity).func_234616_v_();
			if (shooter != null && shooter != entity) {
				if (!belongsToItachiAnbuAttempt(shooter, attempt, world, owner, false))
					return false;
			} else if (!directlyAttributedToPlayer) {
				return false;
			}
		} else {
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			if (responsible == null || !owner.func_110124_au().equals(responsible.func_110124_au()))
				return false;
		}
		sourceData.func_186854_a("iceeramen_itachi_anbu_source_attempt", attempt.getAttemptId());
		sourceData.func_186854_a("iceeramen_itachi_anbu_source_owner", owner.func_110124_au());
		return true;
	}

	private static boolean isCurrentItachiAnbuActor(@Nullable ServerPlayerEntity owner, @Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentItachiAnbuAttempt(owner, npc) != null;
	}

	@Nullable
	private static ClanMissionWorldData.ItachiAnbuAttempt currentItachiAnbuAttempt(@Nullable ServerPlayerEntity owner, @Nullable ShinobiNpcEntity.CustomEntity npc) {
		// Only the owner's own NPC qualifies, and only in the world returned for
		// World.field_234918_g_, where ClanMissionWorldData is kept.
		if (owner == null || npc == null || owner.func_184102_h() == null
				|| npc.getOwnerUUID() == null || !owner.func_110124_au().equals(npc.getOwnerUUID()))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (overworld == null || npc.field_70170_p != overworld)
			return null;
		ClanMissionWorldData.ItachiAnbuAttempt attempt = ClanMissionWorldData.get(overworld).getItachiAnbuAttempt(owner.func_110124_au());
		if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
				|| !npc.belongsToMission(attempt.getAttemptId()))
			return null;
		java.util.UUID id = npc.func_110124_au();
		return id.equals(attempt.getBladeId()) || id.equals(attempt.getFlankerId())
				|| id.equals(attempt.getSupportId()) ? attempt : null;
	}

	private static boolean isCurrentItachiNightActor(@Nullable ServerPlayerEntity owner, @Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentItachiNightAttempt(owner, npc) != null;
	}

	@Nullable
	private static ClanMissionWorldData.ItachiNightAttempt currentItachiNightAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (owner == null || npc == null || owner.func_184102_h() == null
				|| npc.getOwnerUUID() == null || !owner.func_110124_au().equals(npc.getOwnerUUID())
				|| !isItachiNightActor(npc))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (overworld == null || npc.field_70170_p != overworld)
			return null;
		ClanMissionWorldData.ItachiNightAttempt attempt = ClanMissionWorldData.get(overworld).getItachiNightAttempt(owner.func_110124_au());
		if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
				|| !npc.belongsToMission(attempt.getAttemptId()))
			return null;
		// A negative slot means the NPC holds no actor slot. It must also match the roster entry
		// for that slot, not just be listed.
		int slot = attempt.findActorSlot(npc.func_110124_au());
		return slot >= 0 && matchesItachiNightActor(attempt, npc, attempt.getRosterIndex(slot))
				? attempt : null;
	}

	private static boolean isCurrentItachiDanzoActor(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (owner == null || npc == null || !isItachiDanzo(npc) || npc.getOwnerUUID() == null
				|| !owner.func_110124_au().equals(npc.getOwnerUUID()))
			return false;
		// Unlike the other actors, Danzo is checked against the player's own mission data, not
		// ClanMissionWorldData.
		net.minecraft.nbt.CompoundNBT night = mission(playerRoot(owner), "iceeramen:itachi_night_of_tragedy");
		return night.func_186855_b("danzo_actor_id")
				&& npc.func_110124_au().equals(night.func_186857_a("danzo_actor_id"));
	}

	private static boolean isCurrentItachiShisuiActor(@Nullable ServerPlayerEntity owner, @Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentItachiShisuiAttempt(owner, npc) != null;
	}

	@Nullable
	private static ClanMissionWorldData.ItachiShisuiAttempt currentItachiShisuiAttempt(@Nullable ServerPlayerEntity owner, @Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (owner == null || npc == null || owner.func_184102_h() == null
				|| npc.getOwnerUUID() == null || !owner.func_110124_au().equals(npc.getOwnerUUID()))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (overworld == null || npc.field_70170_p != overworld)
			return null;
		ClanMissionWorldData.ItachiShisuiAttempt attempt = ClanMissionWorldData.get(overworld).getItachiShisuiAttempt(owner.func_110124_au());
		return attempt != null && attempt.isActive() && attempt.getAttemptId() != null
				&& npc.belongsToMission(attempt.getAttemptId())
				&& npc.func_110124_au().equals(attempt.getActorId()) ? attempt : null;
	}

	/**
	 * Lookup by id for when only the actor's UUID is known. The owner must be in the overworld,
	 * and unlike the entity overload, the attempt id and mission membership are not checked.
	 */
	@Nullable
	private static ClanMissionWorldData.ItachiShisuiAttempt currentItachiShisuiAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable java.util.UUID actorId) {
		if (owner == null || actorId == null || owner.func_184102_h() == null)
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (overworld == null || owner.field_70170_p != overworld)
			return null;
		ClanMissionWorldData.ItachiShisuiAttempt attempt = ClanMissionWorldData.get(overworld)
				.getItachiShisuiAttempt(owner.func_110124_au());
		return attempt != null && attempt.isActive() && actorId.equals(attempt.getActorId())
				? attempt : null;
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity loadedItachiShisuiActor(ServerWorld world, ClanMissionWorldData.ItachiShisuiAttempt attempt) {
		if (attempt == null || attempt.getActorId() == null)
			return null;
		Entity entity = world.func_217461_a(attempt.getActorId());
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
			return null;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		// The loaded entity must be alive and still belong to the attempt's owner and mission.
		// Otherwise it is ignored even though the id matches.
		return npc.func_70089_S() && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(attempt.getOwnerId())
				&& attempt.getAttemptId() != null && npc.belongsToMission(attempt.getAttemptId())
				&& isItachiShisui(npc) ? npc : null;
	}

	public static boolean isItachiAnbuProjectile(@Nullable Entity entity) {
		// All three tags are required. This guarantees that getItachiAnbuPrivateViewer finds both
		// ids present.
		return entity != null && entity.getPersistentData().func_74767_n("iceeramen_itachi_anbu_projectile")
				&& entity.getPersistentData().func_186855_b("iceeramen_itachi_anbu_source_attempt")
				&& entity.getPersistentData().func_186855_b("iceeramen_itachi_anbu_source_owner");
	}

	@Nullable
	public static ServerPlayerEntity getItachiAnbuPrivateViewer(@Nullable Entity entity) {
		if (!isItachiAnbuProjectile(entity) || entity.func_184102_h() == null)
			return null;
		java.util.UUID ownerId = entity.getPersistentData().func_186857_a("iceeramen_itachi_anbu_source_owner");
		java.util.UUID attemptId = entity.getPersistentData().func_186857_a("iceeramen_itachi_anbu_source_attempt");
		ServerPlayerEntity owner = entity.func_184102_h().func_184103_al().func_177451_a(ownerId);
		ServerWorld overworld = entity.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (owner == null || overworld == null)
			return null;
		ClanMissionWorldData.ItachiAnbuAttempt attempt = ClanMissionWorldData.get(overworld).getItachiAnbuAttempt(ownerId);
		// The owner is returned only while the stamped attempt is still the active one. A
		// projectile from an earlier attempt gets null.
		return attempt != null && attempt.isActive() && attemptId.equals(attempt.getAttemptId()) ? owner : null;
	}

	public static boolean canItachiAnbuProjectileImpact(@Nullable Entity projectile, @Nullable Entity hit) {
		// Projectiles without the Anbu tags are not restricted here.
		if (!isItachiAnbuProjectile(projectile))
			return true;
		ServerPlayerEntity owner = getItachiAnbuPrivateViewer(projectile);
		// If the owner cannot be resolved, func_70106_y is called on the projectile and the impact
		// is refused.
		if (owner == null) {
			projectile.func_70106_y();
			return false;
		}
		// During root_ambush, in the owner's world, the projectile may hit only its owner.
		if (projectile.field_70170_p == owner.field_70170_p
				&& isActiveAtStage(owner, "iceeramen:itachi_shackling_stakes_mission", "root_ambush"))
			return hit == owner;
		projectile.func_70106_y();
		return false;
	}

	/**
	 * Unlike the Itachi variants, the mission's actors count as valid sources, and no owner id is
	 * stamped. Shadow clones and squad NPCs get no exemption from the age check.
	 */
	private static boolean belongsToSeveringAttempt(@Nullable Entity entity, ClanMissionWorldData.SeveringBondsAttempt attempt,
			ServerWorld world, ServerPlayerEntity owner, boolean directlyAttributedToPlayer) {
		if (entity == null || entity instanceof ServerPlayerEntity)
			return true;
		if (entity instanceof ShinobiNpcEntity.CustomEntity && isSeveringBondsActor((ShinobiNpcEntity.CustomEntity) entity))
			return true;
		net.minecraft.nbt.CompoundNBT sourceData = entity.getPersistentData();
		if (sourceData.func_186855_b("iceeramen_severing_source_attempt"))
			return attempt.getAttemptId() != null && attempt.getAttemptId()
					.equals(sourceData.func_186857_a("iceeramen_severing_source_attempt"));
		// Sources marked as preexisting are always rejected, even if they are fresh.
		if (sourceData.func_74767_n("iceeramen_severing_preexisting_source") || attempt.getAttemptId() == null)
			return false;
		long attemptAge = Math.max(0L, world.func_82737_E() - attempt.getAttemptStartedTick());
		if (entity.field_70173_aa > attemptAge + 2L)
			return false;
		if (entity instanceof net.minecraft.entity.projectile.ProjectileEntity) {
			Entity shooter = ((net.minecraft.entity.projectile.ProjectileEntity) entity).func_234616_v_();
			if (shooter != null && shooter != entity) {
				if (!belongsToSeveringAttempt(shooter, attempt, world, owner, false))
					return false;
			} else if (!directlyAttributedToPlayer) {
				return false;
			}
		} else {
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			// A source with no responsible player is still accepted when it is directly
			// attributed. A different responsible player always rejects it.
			if (responsible != null && !owner.func_110124_au().equals(responsible.func_110124_au()))
				return false;
			if (responsible == null && !directlyAttributedToPlayer)
				return false;
		}
		sourceData.func_186854_a("iceeramen_severing_source_attempt", attempt.getAttemptId());
		return true;
	}

	/**
	 * Returns true for sources that may never contribute, whatever their stamps say.
	 */
	private static boolean isDisallowedPermanentSource(@Nullable Entity entity) {
		if (entity == null || entity instanceof ServerPlayerEntity)
			return false;
		// Checked before the squad and MobEntity tests, so shadow clones are always allowed.
		if (entity instanceof ShadowCloneEntity)
			return false;
		if (ShinobiSquadSystem.isSquadNpc(entity))
			return true;
		if (entity instanceof ShinobiNpcEntity.CustomEntity && !isSeveringBondsActor((ShinobiNpcEntity.CustomEntity) entity))
			return true;
		if (entity instanceof net.minecraft.entity.MobEntity)
			return true;
		if (entity instanceof net.minecraft.entity.projectile.ProjectileEntity) {
			Entity shooter = ((net.minecraft.entity.projectile.ProjectileEntity) entity).func_234616_v_();
			// A projectile takes on its shooter's status. A self-shooting projectile is allowed.
			return shooter != entity && isDisallowedPermanentSource(shooter);
		}
		return false;
	}

	private static boolean isCurrentSeveringActor(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc) {
		return currentSeveringAttempt(owner, npc) != null;
	}

	@Nullable
	private static ClanMissionWorldData.SeveringBondsAttempt currentSeveringAttempt(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc) {
		// Unlike the other lookups, the NPC's world is not compared with the overworld here.
		if (owner == null || npc == null || owner.func_184102_h() == null
				|| npc.getOwnerUUID() == null || !owner.func_110124_au().equals(npc.getOwnerUUID()))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (overworld == null)
			return null;
		ClanMissionWorldData.SeveringBondsAttempt attempt = ClanMissionWorldData.get(overworld).getSeveringBondsAttempt(owner.func_110124_au());
		if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
				|| !npc.belongsToMission(attempt.getAttemptId()))
			return null;
		java.util.UUID actorId = npc.func_110124_au();
		// Any listed clone id also counts as a Severing Bonds actor.
		return actorId.equals(attempt.getNarutoId()) || actorId.equals(attempt.getSakuraId())
				|| actorId.equals(attempt.getSaiId()) || attempt.getCloneIds().contains(actorId)
				? attempt : null;
	}

	private static boolean isCurrentSurpassingSerpentActor(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentSurpassingSerpentAttempt(owner, npc) != null;
	}

	@Nullable
	private static ClanMissionWorldData.SurpassingSerpentAttempt currentSurpassingSerpentAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (owner == null || npc == null || owner.func_184102_h() == null
				|| npc.getOwnerUUID() == null || !owner.func_110124_au().equals(npc.getOwnerUUID()))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(net.minecraft.world.World.field_234918_g_);
		if (overworld == null || npc.field_70170_p != overworld)
			return null;
		ClanMissionWorldData.SurpassingSerpentAttempt attempt = ClanMissionWorldData.get(overworld)
				.getSurpassingSerpentAttempt(owner.func_110124_au());
		return attempt != null && attempt.isActive() && attempt.getAttemptId() != null
				&& npc.belongsToMission(attempt.getAttemptId())
				&& npc.func_110124_au().equals(attempt.getActorId()) ? attempt : null;
	}

	private static boolean isAuthorizedHuntSource(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player,
			@Nullable Entity trueSource, @Nullable Entity immediateSource) {
		if (npc == null || player == null || npc.getOwnerUUID() == null
				|| !npc.getOwnerUUID().equals(player.func_110124_au()) || !isHuntCombatActive(player)
				|| player.field_70170_p != npc.field_70170_p || squaredDistance(player, HUNT_ITACHI_POS) > 96.0d * 96.0d)
			return false;
		ClanMissionWorldData.HuntForItachiAttempt attempt = currentHuntAttempt(player, npc);
		if (attempt == null || attempt.isTransitioning())
			return false;
		// Any hit traced to a clan NPC, through either source, is refused outright.
		ShinobiNpcEntity.CustomEntity directClanSource = resolveClanNpcSource(trueSource);
		if (directClanSource == null)
			directClanSource = resolveClanNpcSource(immediateSource);
		if (directClanSource != null)
			return false;
		// Only the immediate source can be direct, and only when the true source is the player
		// itself. The true source is always checked as indirect.
		boolean directlyAttributedToPlayer = trueSource == player;
		return !isDisallowedPermanentSource(trueSource) && !isDisallowedPermanentSource(immediateSource)
				&& belongsToHuntAttempt(trueSource, attempt, (ServerWorld) npc.field_70170_p, player,
				false, "iceeramen:sasuke_hunt_for_itachi")
				&& belongsToHuntAttempt(immediateSource, attempt, (ServerWorld) npc.field_70170_p, player,
				directlyAttributedToPlayer, "iceeramen:sasuke_hunt_for_itachi");
	}
}
