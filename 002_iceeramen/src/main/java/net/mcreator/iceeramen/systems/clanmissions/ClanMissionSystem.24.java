package net.mcreator.iceeramen.systems.clanmissions;

import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Server-side checks tie clan-mission NPCs, their jutsu entities and damage sources to one owner's
 * current attempt. Anything that fails a check is refused, not repaired.
 */
public final class ClanMissionSystem {
	public static final BlockPos SEVERING_BONDS_POS = new BlockPos(-950, 65, -2015);
	public static final BlockPos SURPASSING_SERPENT_POS = new BlockPos(-1031, 33, -1914);
	public static final BlockPos ITACHI_ANBU_POS = new BlockPos(-1381, 47, -310);

	@Nullable
	public static ServerPlayerEntity getHuntPrivateViewer(@Nullable Entity entity) {
		if (entity == null || entity.func_184102_h() == null) return null;
		if (entity instanceof ShinobiNpcEntity.CustomEntity && (isHuntForItachiActor((ShinobiNpcEntity.CustomEntity) entity) || isFatedBrothersActor((ShinobiNpcEntity.CustomEntity) entity))) {
			ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) entity;
			UUID ownerId = actor.getOwnerUUID();
			ServerPlayerEntity owner = ownerId == null ? null : entity.func_184102_h().func_184103_al().func_177451_a(ownerId);
			// Hunt and Fated Brothers actors are visible only to their online owner, and only
			// while they are that owner's current actor.
			return (owner != null && isCurrentPrivateItachiActor(owner, actor)) ? owner : null;
		}
		if (!isCurrentHuntJutsuEntity(entity)) return null;
		// Hunt jutsu entities resolve their viewer from the owner id stored in their data.
		return entity.func_184102_h().func_184103_al().func_177451_a(entity.getPersistentData().func_186857_a("iceeramen_hunt_source_owner"));
	}

	@Nullable
	public static UUID getSeveringSaiJutsuAttemptId(ShinobiNpcEntity.CustomEntity sai, ServerPlayerEntity owner) {
		ClanMissionWorldData.SeveringBondsAttempt attempt = currentSeveringAttempt(owner, sai);
		return attempt == null || !isValidSeveringSaiJutsuCast(sai, owner, attempt.getAttemptId()) ? null : attempt.getAttemptId();
	}

	public static boolean isValidSeveringSaiJutsuCast(ShinobiNpcEntity.CustomEntity sai, ServerPlayerEntity owner, @Nullable UUID expectedAttemptId) {
		// A dead or spectating owner, a Sai in another world, a non-core Sai, or a Sai that is
		// rooted or silenced can never cast.
		if (sai == null || owner == null || expectedAttemptId == null || !sai.func_70089_S() || !owner.func_70089_S() || owner.func_175149_v()
				|| sai.field_70170_p != owner.field_70170_p || !(sai.field_70170_p instanceof ServerWorld)
				|| !"sasuke_severing_bonds_sai".equals(sai.getTemplateId())
				|| !isSeveringBondsCore(sai) || CombatControlStatusSystem.isMovementRooted(sai) || CombatControlStatusSystem.isJutsuSilenced(sai)) {
			return false;
		}
		// The 96-block radius is compared squared (9216) so no square root is needed.
		if (!isActiveTracked(owner, "iceeramen:sasuke_severing_bonds") || squaredDistance(owner, SEVERING_BONDS_POS) > 96.0D * 96.0D) return false;
		ClanMissionWorldData.SeveringBondsAttempt attempt = currentSeveringAttempt(owner, sai);
		// bit 4 of the dead mask must be clear for the cast to count
		return attempt != null && expectedAttemptId.equals(attempt.getAttemptId()) && sai.func_110124_au().equals(attempt.getSaiId())
				&& (attempt.getDeadMask() & 4) == 0;
	}

	public static boolean registerSeveringSaiJutsuEntity(ShinobiNpcEntity.CustomEntity sai, ServerPlayerEntity owner, Entity entity, UUID expectedAttemptId) {
		if (entity == null || entity.field_70170_p != sai.field_70170_p || !isValidSeveringSaiJutsuCast(sai, owner, expectedAttemptId)) return false;
		// Attempt data always lives in the overworld's saved data, whatever world the player is
		// in.
		ServerWorld overworld = owner.func_184102_h() == null ? null : owner.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.SeveringBondsAttempt attempt = data.getSeveringBondsAttempt(owner.func_110124_au());
		// The stored attempt is read again so the caller's id must still match it before the
		// entity is tagged.
		if (attempt == null || !expectedAttemptId.equals(attempt.getAttemptId())) return false;
		entity.getPersistentData().func_186854_a("iceeramen_severing_source_attempt", expectedAttemptId);
		entity.getPersistentData().func_186854_a("iceeramen_severing_source_owner", owner.func_110124_au());
		attempt.addSaiJutsuEntityId(entity.func_110124_au());
		// Without marking dirty, the added id would not be saved with the world data.
		data.markSeveringBondsDirty();
		return true;
	}

	public static void unregisterSeveringSaiJutsuEntity(Entity entity) {
		// Entities lacking either tag are ignored. Ids the attempt does not track cause no write.
		if (entity == null || !hasSeveringSaiJutsuMetadata(entity) || entity.func_184102_h() == null) return;
		UUID ownerId = entity.getPersistentData().func_186857_a("iceeramen_severing_source_owner");
		ServerWorld overworld = entity.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.SeveringBondsAttempt attempt = data.getSeveringBondsAttempt(ownerId);
		if (attempt != null && attempt.getSaiJutsuEntityIds().contains(entity.func_110124_au())) {
			attempt.removeSaiJutsuEntityId(entity.func_110124_au());
			data.markSeveringBondsDirty();
		}
	}

	public static boolean isCurrentSeveringSaiJutsuEntity(Entity entity) {
		if (!hasSeveringSaiJutsuMetadata(entity) || entity.func_184102_h() == null || !(entity.field_70170_p instanceof ServerWorld)) return false;
		UUID ownerId = entity.getPersistentData().func_186857_a("iceeramen_severing_source_owner");
		UUID attemptId = entity.getPersistentData().func_186857_a("iceeramen_severing_source_attempt");
		ServerPlayerEntity owner = entity.func_184102_h().func_184103_al().func_177451_a(ownerId);
		ServerWorld overworld = entity.func_184102_h().func_71218_a(World.field_234918_g_);
		if (owner == null || overworld == null || owner.field_70170_p != entity.field_70170_p
				|| !isActiveTracked(owner, "iceeramen:sasuke_severing_bonds")) return false;
		ClanMissionWorldData.SeveringBondsAttempt attempt = ClanMissionWorldData.get(overworld).getSeveringBondsAttempt(ownerId);
		if (attempt == null || !attempt.isActive() || !attemptId.equals(attempt.getAttemptId())
				|| !attempt.getSaiJutsuEntityIds().contains(entity.func_110124_au()) || attempt.getSaiId() == null) return false;
		// Only a projectile whose shooter is the attempt's Sai can be current. Tagged
		// non-projectiles always fail here.
		Entity shooter = entity instanceof ProjectileEntity ? ((ProjectileEntity) entity).func_234616_v_() : null;
		if (!(shooter instanceof ShinobiNpcEntity.CustomEntity) || !attempt.getSaiId().equals(shooter.func_110124_au())) return false;
		ShinobiNpcEntity.CustomEntity sai = (ShinobiNpcEntity.CustomEntity) shooter;
		return sai.func_70089_S() && sai.belongsToMission(attemptId) && "sasuke_severing_bonds_sai".equals(sai.getTemplateId())
				&& squaredDistance(owner, SEVERING_BONDS_POS) <= 96.0D * 96.0D;
	}

	/**
	 * Only the tags are checked, not whether the attempt is still live.
	 */
	public static boolean isSeveringSaiJutsuEntity(@Nullable Entity entity) {
		return hasSeveringSaiJutsuMetadata(entity);
	}

	public static boolean isCurrentSeveringSaiJutsuCharge(Entity entity) {
		if (!isCurrentSeveringSaiJutsuEntity(entity)) return false;
		// This cast cannot fail, because the current check above already required a projectile.
		Entity shooter = ((ProjectileEntity) entity).func_234616_v_();
		return shooter instanceof ShinobiNpcEntity.CustomEntity && !CombatControlStatusSystem.isMovementRooted(shooter)
				&& !CombatControlStatusSystem.isJutsuSilenced(shooter);
	}

	@Nullable
	public static ServerPlayerEntity getSeveringSaiPrivateViewer(Entity entity) {
		if (entity == null || entity.func_184102_h() == null) return null;
		if (hasSeveringSaiJutsuMetadata(entity)) {
			// A tagged entity shows to its owner only while it is still current. Stale tagged
			// entities show to nobody.
			if (!isCurrentSeveringSaiJutsuEntity(entity)) return null;
			return entity.func_184102_h().func_184103_al().func_177451_a(entity.getPersistentData().func_186857_a("iceeramen_severing_source_owner"));
		}
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !"sasuke_severing_bonds_sai".equals(((ShinobiNpcEntity.CustomEntity) entity).getTemplateId())) return null;
		ShinobiNpcEntity.CustomEntity sai = (ShinobiNpcEntity.CustomEntity) entity;
		UUID ownerId = sai.getOwnerUUID();
		ServerPlayerEntity owner = ownerId == null ? null : entity.func_184102_h().func_184103_al().func_177451_a(ownerId);
		// An untagged Sai shows only to its online owner while that owner has a matching attempt.
		return owner != null && currentSeveringAttempt(owner, sai) != null ? owner : null;
	}

	private static boolean hasSeveringSaiJutsuMetadata(@Nullable Entity entity) {
		return entity != null && entity.getPersistentData().func_186855_b("iceeramen_severing_source_attempt") && entity.getPersistentData().func_186855_b("iceeramen_severing_source_owner");
	}

	private static boolean isCurrentContactActor(@Nullable ServerPlayerEntity player, @Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (player == null || npc == null || !isContactOrochimaru(npc) || !player.func_110124_au().equals(npc.getOwnerUUID()) || !isActiveAtStage(player, "iceeramen:sasuke_orochimaru_invitation", "contact"))
			return false;
		CompoundNBT invitation = mission(playerRoot(player), "iceeramen:sasuke_orochimaru_invitation");
		// The NPC must be the exact contact actor recorded in the mission data. Without that key,
		// nothing matches.
		return invitation.func_186855_b("contact_actor_id") && npc.func_110124_au().equals(invitation.func_186857_a("contact_actor_id"));
	}

	public static boolean isPrisoner(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_sound_prisoner".equals(npc.getTemplateId()) && "clan_mission_sound_prisoner".equals(npc.getEncounterType());
	}

	public static boolean isSeveringBondsCore(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || !"clan_mission_severing_bonds".equals(npc.getEncounterType())) return false;
		String template = npc.getTemplateId();
		return "sasuke_severing_bonds_naruto".equals(template) || "sasuke_severing_bonds_sakura".equals(template) || "sasuke_severing_bonds_sai".equals(template);
	}

	public static boolean isSeveringBondsClone(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_severing_bonds_naruto_clone".equals(npc.getTemplateId()) && "clan_mission_severing_bonds_clone".equals(npc.getEncounterType());
	}

	public static boolean isSeveringBondsActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return isSeveringBondsCore(npc) || isSeveringBondsClone(npc);
	}

	public static boolean isSurpassingSerpentOrochimaru(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_surpassing_serpent_orochimaru".equals(npc.getTemplateId()) && "clan_mission_surpassing_serpent".equals(npc.getEncounterType());
	}

	/**
	 * The restriction follows the attempt's active flag only, not the player's position or world.
	 */
	public static boolean isSeveringBondsRestricted(@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		ClanMissionWorldData.SeveringBondsAttempt attempt = ClanMissionWorldData.get(overworld).getSeveringBondsAttempt(player.func_110124_au());
		return attempt != null && attempt.isActive();
	}

	public static boolean isSurpassingSerpentRestricted(@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		ClanMissionWorldData.SurpassingSerpentAttempt attempt = ClanMissionWorldData.get(overworld).getSurpassingSerpentAttempt(player.func_110124_au());
		return attempt != null && attempt.isActive();
	}

	public static boolean isHuntForItachiRestricted(@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		ClanMissionWorldData.HuntForItachiAttempt attempt = ClanMissionWorldData.get(overworld).getHuntForItachiAttempt(player.func_110124_au());
		ClanMissionWorldData.FatedBrothersAttempt fated = ClanMissionWorldData.get(overworld).getFatedBrothersAttempt(player.func_110124_au());
		// Either an active Hunt for Itachi attempt or an active Fated Brothers attempt restricts
		// the player.
		return attempt != null && attempt.isActive() || fated != null && fated.isActive();
	}

	private static boolean isAuthorizedSurpassingSerpentSource(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player, @Nullable Entity trueSource, @Nullable Entity immediateSource) {
		if (npc == null || player == null || npc.getOwnerUUID() == null || !npc.getOwnerUUID().equals(player.func_110124_au()) || !isSurpassingSerpentCombatActive(player) || player.field_70170_p != npc.field_70170_p || squaredDistance(player, SURPASSING_SERPENT_POS) > 96.0D * 96.0D) return false;
		ClanMissionWorldData.SurpassingSerpentAttempt attempt = currentSurpassingSerpentAttempt(player, npc);
		// While the attempt is transitioning, no damage is authorized.
		if (attempt == null || attempt.isTransitioning()) return false;
		// Damage that resolves to a clan NPC through either source is refused here. Severing Bonds
		// refuses only its own actors, so other clan NPCs still reach its attempt checks.
		ShinobiNpcEntity.CustomEntity directClanSource = resolveClanNpcSource(trueSource);
		if (directClanSource == null) directClanSource = resolveClanNpcSource(immediateSource);
		if (directClanSource != null) return false;
		// Only the immediate source gets the direct-attribution allowance. A projectile with no
		// other shooter, or a non-projectile with no responsible player, counts only when the
		// hit's true source is the owner.
		boolean directlyAttributedToPlayer = trueSource == player;
		return !isDisallowedPermanentSource(trueSource) && !isDisallowedPermanentSource(immediateSource)
				&& belongsToSurpassingSerpentAttempt(trueSource, attempt, (ServerWorld) npc.field_70170_p, player, false)
				&& belongsToSurpassingSerpentAttempt(immediateSource, attempt, (ServerWorld) npc.field_70170_p, player, directlyAttributedToPlayer);
	}

	private static boolean belongsToSurpassingSerpentAttempt(@Nullable Entity entity, ClanMissionWorldData.SurpassingSerpentAttempt attempt, ServerWorld world, ServerPlayerEntity owner, boolean directlyAttributedToPlayer) {
		// Players and absent sources always pass this check. Whether the hit is tied to the owner
		// is decided by the caller's other conditions.
		if (entity == null || entity instanceof ServerPlayerEntity) return true;
		if (entity instanceof ShinobiNpcEntity.CustomEntity && isSurpassingSerpentOrochimaru((ShinobiNpcEntity.CustomEntity) entity)) return false;
		CompoundNBT sourceData = entity.getPersistentData();
		if (sourceData.func_186855_b("iceeramen_serpent_source_attempt")) return attempt.getAttemptId() != null && attempt.getAttemptId().equals(sourceData.func_186857_a("iceeramen_serpent_source_attempt"));
		// Sources flagged as preexisting, or any source while the attempt has no id, are never
		// bound.
		if (sourceData.func_74767_n("iceeramen_serpent_preexisting_source") || attempt.getAttemptId() == null) return false;
		// entities that existed before the attempt started cannot be bound to it
		long attemptAge = Math.max(0L, world.func_82737_E() - attempt.getAttemptStartedTick());
		// The attempt's own age plus two ticks of slack is the oldest an unstamped entity may be.
		// Example: an attempt that started 100 ticks ago accepts an entity aged 102 and refuses
		// one aged 103. The clamp above keeps the age at zero or more if the world time is behind
		// the recorded start tick.
		if (entity.field_70173_aa > attemptAge + 2L) return false;
		if (entity instanceof ProjectileEntity) {
			Entity shooter = ((ProjectileEntity) entity).func_234616_v_();
			// A shooter must itself belong to the attempt, checked without the direct allowance.
			// Skipping a projectile that is its own shooter keeps the recursion finite.
			if (shooter != null && shooter != entity) {
				if (!belongsToSurpassingSerpentAttempt(shooter, attempt, world, owner, false)) return false;
			} else if (!directlyAttributedToPlayer) {
				return false;
			}
		} else {
			// For a non-projectile, any responsible player must be the owner. With no responsible
			// player, the entity counts only under direct attribution.
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			if (responsible != null && !owner.func_110124_au().equals(responsible.func_110124_au())) return false;
			if (responsible == null && !directlyAttributedToPlayer) return false;
		}
		// Stamping the attempt id means later hits take the fast path above and skip the age test.
		// An entity kept from an earlier attempt carries a different id and is refused there.
		sourceData.func_186854_a("iceeramen_serpent_source_attempt", attempt.getAttemptId());
		return true;
	}

	private static boolean isAuthorizedSeveringSource(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player, @Nullable Entity trueSource, @Nullable Entity immediateSource) {
		if (npc == null || player == null || npc.getOwnerUUID() == null || !npc.getOwnerUUID().equals(player.func_110124_au())) return false;
		if (!isActiveTracked(player, "iceeramen:sasuke_severing_bonds") || player.field_70170_p != npc.field_70170_p || squaredDistance(player, SEVERING_BONDS_POS) > 96.0D * 96.0D) return false;
		ClanMissionWorldData.SeveringBondsAttempt attempt = currentSeveringAttempt(player, npc);
		if (attempt == null) return false;
		ShinobiNpcEntity.CustomEntity directClanSource = resolveClanNpcSource(trueSource);
		if (directClanSource == null) directClanSource = resolveClanNpcSource(immediateSource);
		if (isSeveringBondsActor(directClanSource)) return false;
		boolean directlyAttributedToPlayer = trueSource == player;
		return !isDisallowedPermanentSource(trueSource) && !isDisallowedPermanentSource(immediateSource)
				&& belongsToSeveringAttempt(trueSource, attempt, (ServerWorld) npc.field_70170_p, player, false)
				&& belongsToSeveringAttempt(immediateSource, attempt, (ServerWorld) npc.field_70170_p, player, directlyAttributedToPlayer);
	}

	private static boolean isAuthorizedItachiAnbuSource(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player, @Nullable Entity trueSource, @Nullable Entity immediateSource) {
		if (npc == null || player == null || npc.getOwnerUUID()==null || !npc.getOwnerUUID().equals(player.func_110124_au()) || player.field_70170_p != npc.field_70170_p || !isActiveTracked(player, "iceeramen:itachi_shackling_stakes_mission") || !isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "root_ambush") || squaredDistance(player, ITACHI_ANBU_POS) > 96.0D * 96.0D) return false;
		ClanMissionWorldData.ItachiAnbuAttempt attempt = currentItachiAnbuAttempt(player, npc);
		// Once the roll is resolved, further damage no longer counts.
		if (attempt == null || attempt.isRollResolved()) return false;
		ShinobiNpcEntity.CustomEntity clan = resolveClanNpcSource(trueSource); if (clan == null) clan = resolveClanNpcSource(immediateSource); if (clan != null) return false;
		boolean direct = trueSource == player; return belongsToItachiAnbuAttempt(trueSource, attempt, (ServerWorld) npc.field_70170_p, player, false) && belongsToItachiAnbuAttempt(immediateSource, attempt, (ServerWorld) npc.field_70170_p, player, direct);
	}

	private static boolean isAuthorizedItachiNightSource(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player, @Nullable Entity trueSource, @Nullable Entity immediateSource) {
		// The player must stay within a 24-block margin of the district while at this stage.
		if (npc == null || player == null || npc.getOwnerUUID()==null || !npc.getOwnerUUID().equals(player.func_110124_au()) || player.field_70170_p != npc.field_70170_p || !isActiveTracked(player, "iceeramen:itachi_night_of_tragedy") || !isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "uchiha_district") || !isWithinItachiDistrictMargin(player, 24)) return false;
		ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(player, npc); if (attempt == null) return false;
		ShinobiNpcEntity.CustomEntity clan = resolveClanNpcSource(trueSource); if (clan == null) clan = resolveClanNpcSource(immediateSource); if (clan != null) return false;
		boolean direct = trueSource == player; return belongsToItachiNightAttempt(trueSource, attempt, (ServerWorld) npc.field_70170_p, player, false) && belongsToItachiNightAttempt(immediateSource, attempt, (ServerWorld) npc.field_70170_p, player, direct);
	}

}
