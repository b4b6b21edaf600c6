package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionWorldData.FatedBrothersAttempt;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionWorldData.HuntForItachiAttempt;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;

public final class ClanMissionSystem {

	public static final BlockPos HUNT_ITACHI_POS = new BlockPos(231, 93, -666);
	public static final BlockPos FATED_BROTHERS_ITACHI_POS = new BlockPos(233, 177, -665);

	/**
	 * Decides whether damage to a Fated Brothers NPC counts toward the owner's attempt. The NPC
	 * must belong to this player's live Fated Brothers sequence, combat must be running, and both
	 * must share a world within 96 blocks of the anchor. Every non-player source must also be tied
	 * to the current attempt.
	 */
	private static boolean isAuthorizedFatedBrothersSource(ShinobiNpcEntity.CustomEntity npc,
			ServerPlayerEntity player, @Nullable Entity trueSource, @Nullable Entity immediateSource) {
		FatedBrothersAttempt sequence = currentFatedBrothersAttempt(player, npc);
		// At checkpoint 2 the fight is measured from the Fated Brothers position. Every other
		// checkpoint uses the Hunt for Itachi position, so moving either constant changes the
		// allowed arena.
		BlockPos anchor = sequence != null && sequence.getCheckpoint() == 2
				? FATED_BROTHERS_ITACHI_POS
				: HUNT_ITACHI_POS;
		// Comparing squared distances skips a square root: 96 * 96 = 9216, so a player 97 blocks
		// away (9409) is rejected.
		if (npc == null || player == null || npc.getOwnerUUID() == null || sequence == null
				|| !npc.getOwnerUUID().equals(player.func_110124_au()) || !isFatedBrothersCombatActive(player)
				|| player.field_70170_p != npc.field_70170_p || squaredDistance(player, anchor) > 96.0D * 96.0D)
			return false;
		ClanMissionWorldData.HuntForItachiAttempt attempt = sequence.getCombat();
		if (attempt.isTransitioning())
			return false;
		ShinobiNpcEntity.CustomEntity directClanSource = resolveClanNpcSource(trueSource);
		if (directClanSource == null)
			directClanSource = resolveClanNpcSource(immediateSource);
		if (directClanSource != null) // damage sourced from clan NPCs is never authorized
			return false;
		// Only the immediate source may lean on the player being the true source. The true source
		// itself is always checked without that allowance.
		boolean directlyAttributedToPlayer = trueSource == player;
		return !isDisallowedPermanentSource(trueSource) && !isDisallowedPermanentSource(immediateSource)
				&& belongsToHuntAttempt(trueSource, attempt, (ServerWorld) npc.field_70170_p, player, false,
						"iceeramen:sasuke_fated_brothers")
				&& belongsToHuntAttempt(immediateSource, attempt, (ServerWorld) npc.field_70170_p, player,
						directlyAttributedToPlayer, "iceeramen:sasuke_fated_brothers");
	}

	/**
	 * Returns true for null or player sources and never for Hunt or Fated Brothers actors. An
	 * entity already tagged is judged only by the stored attempt id and, if present, the stored
	 * owner. Untagged entities must be younger than the attempt and tied to the owner, and on
	 * success they are tagged so later hits take the tagged path.
	 */
	private static boolean belongsToHuntAttempt(@Nullable Entity entity, HuntForItachiAttempt attempt, ServerWorld world,
			ServerPlayerEntity owner, boolean directlyAttributedToPlayer, String missionId) {
		if (entity == null || entity instanceof ServerPlayerEntity)
			return true;
		if (entity instanceof ShinobiNpcEntity.CustomEntity && (isHuntForItachiActor((ShinobiNpcEntity.CustomEntity) entity)
				|| isFatedBrothersActor((ShinobiNpcEntity.CustomEntity) entity)))
			return false;
		CompoundNBT sourceData = entity.getPersistentData();
		// Once tagged, the age, shooter and party checks below are not run again for this entity.
		if (sourceData.func_186855_b("iceeramen_hunt_source_attempt"))
			return attempt.getAttemptId() != null
					&& attempt.getAttemptId().equals(sourceData.func_186857_a("iceeramen_hunt_source_attempt")) && (!sourceData.func_186855_b("iceeramen_hunt_source_owner")
							|| owner.func_110124_au().equals(sourceData.func_186857_a("iceeramen_hunt_source_owner")));
		if (sourceData.func_74767_n("iceeramen_hunt_preexisting_source") || attempt.getAttemptId() == null)
			return false;
		// Math.max keeps the age at zero if the recorded start tick is ahead of the world clock.
		// Example: started at 1000, now 1100, age 100, so an entity with tick count 102 passes and
		// 103 is rejected.
		long attemptAge = Math.max(0L, world.func_82737_E() - attempt.getAttemptStartedTick());
		if (entity.field_70173_aa > attemptAge + 2L)
			return false; // entities that existed before the attempt started are not trusted
		if (entity instanceof ProjectileEntity) {
			Entity shooter = ((ProjectileEntity) entity).func_234616_v_();
			// Excluding a self-shooter stops the recursion from looping on the same projectile.
			// The shooter is checked without the direct-attribution allowance.
			if (shooter != null && shooter != entity) {
				if (!belongsToHuntAttempt(shooter, attempt, world, owner, false, missionId))
					return false;
			} else if (!directlyAttributedToPlayer)
				return false;
		} else {
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			if (responsible != null && !owner.func_110124_au().equals(responsible.func_110124_au()))
				return false;
			// An entity no player is responsible for passes only when the hit is attributed
			// straight to the owner.
			if (responsible == null && !directlyAttributedToPlayer)
				return false;
		}
		// The mission id is stored alongside the attempt and owner, but the tagged check above
		// reads only attempt and owner.
		sourceData.func_186854_a("iceeramen_hunt_source_attempt", attempt.getAttemptId());
		sourceData.func_186854_a("iceeramen_hunt_source_owner", owner.func_110124_au());
		sourceData.func_74778_a("iceeramen_hunt_source_mission", missionId);
		return true;
	}

	private static boolean isHuntAtStage(@Nullable ServerPlayerEntity player, String stage) {
		return player != null && isActiveAtStage(player, "iceeramen:sasuke_hunt_for_itachi", stage);
	}

	/**
	 * Hunt combat counts only for roles 2 and 4, in the overworld, and not while the attempt is
	 * transitioning.
	 */
	private static boolean isHuntCombatActive(@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null
				|| !isActiveTracked(player, "iceeramen:sasuke_hunt_for_itachi"))
			return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || player.field_70170_p != overworld)
			return false;
		HuntForItachiAttempt attempt = ClanMissionWorldData.get(overworld).getHuntForItachiAttempt(player.func_110124_au());
		return attempt != null && attempt.isActive() && (attempt.getRole() == 2
				|| attempt.getRole() == 4) && !attempt.isTransitioning();
	}

	private static boolean isFatedBrothersCombatActive(@Nullable ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null
				|| !isActiveTracked(player, "iceeramen:sasuke_fated_brothers"))
			return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || player.field_70170_p != overworld)
			return false;
		FatedBrothersAttempt sequence = ClanMissionWorldData.get(overworld).getFatedBrothersAttempt(player.func_110124_au());
		return sequence != null && sequence.isActive() && sequence.getCombat().isActive()
				&& !sequence.getCombat().isTransitioning();
	}

	private static boolean isCurrentFatedBrothersActor(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentFatedBrothersAttempt(owner, npc) != null;
	}

	@Nullable
	private static FatedBrothersAttempt currentFatedBrothersAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		// Requires the NPC itself to be in the overworld. The owner's own world is not checked
		// here.
		if (owner == null || npc == null || owner.func_184102_h() == null || npc.getOwnerUUID() == null
				|| !owner.func_110124_au().equals(npc.getOwnerUUID()) || !isFatedBrothersActor(npc))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || npc.field_70170_p != overworld)
			return null;
		FatedBrothersAttempt sequence = ClanMissionWorldData.get(overworld).getFatedBrothersAttempt(owner.func_110124_au());
		HuntForItachiAttempt combat = sequence == null ? null : sequence.getCombat();
		// The NPC must carry the combat attempt id and be the recorded actor. An NPC left over
		// from an earlier attempt fails both.
		return sequence != null && sequence.isActive() && combat != null && combat.isActive()
				&& combat.getAttemptId() != null && npc.belongsToMission(combat.getAttemptId())
				&& npc.func_110124_au().equals(combat.getActorId()) ? sequence : null;
	}

	@Nullable
	private static HuntForItachiAttempt currentPrivateItachiCombatAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		// Fated Brothers actors resolve through their sequence's combat. Anything else, including
		// null, falls through to the Hunt lookup.
		if (isFatedBrothersActor(npc)) {
			FatedBrothersAttempt sequence = currentFatedBrothersAttempt(owner, npc);
			return sequence == null ? null : sequence.getCombat();
		}
		return currentHuntAttempt(owner, npc);
	}

	private static boolean isCurrentPrivateItachiActor(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentPrivateItachiCombatAttempt(owner, npc) != null;
	}

	/**
	 * Any NPC that is not a Fated Brothers actor, including null, maps to the Hunt mission id.
	 */
	private static String privateItachiMissionId(@Nullable ShinobiNpcEntity.CustomEntity actor) {
		return isFatedBrothersActor(actor) ? "iceeramen:sasuke_fated_brothers" : "iceeramen:sasuke_hunt_for_itachi";
	}

	@Nullable
	private static HuntForItachiAttempt privateItachiCombatAttempt(ClanMissionWorldData data, UUID ownerId,
			String missionId) {
		if (data == null || ownerId == null)
			return null;
		if ("iceeramen:sasuke_fated_brothers".equals(missionId)) {
			FatedBrothersAttempt sequence = data.getFatedBrothersAttempt(ownerId);
			return sequence == null ? null : sequence.getCombat();
		}
		// Mission ids other than the two known ones yield null.
		return "iceeramen:sasuke_hunt_for_itachi".equals(missionId) ? data.getHuntForItachiAttempt(ownerId) : null;
	}

	private static boolean isCurrentHuntActor(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return currentHuntAttempt(owner, npc) != null;
	}

	@Nullable
	private static HuntForItachiAttempt currentHuntAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (owner == null || npc == null || owner.func_184102_h() == null || npc.getOwnerUUID() == null
				|| !owner.func_110124_au().equals(npc.getOwnerUUID()))
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || npc.field_70170_p != overworld)
			return null;
		HuntForItachiAttempt attempt = ClanMissionWorldData.get(overworld).getHuntForItachiAttempt(owner.func_110124_au());
		return attempt != null && attempt.isActive() && attempt.getAttemptId() != null
				&& npc.belongsToMission(attempt.getAttemptId())
				&& npc.func_110124_au().equals(attempt.getActorId()) ? attempt : null;
	}

	/**
	 * Unlike the NPC overload, this checks the owner's world and matches only the actor id,
	 * without the attempt id.
	 */
	@Nullable
	private static HuntForItachiAttempt currentHuntAttempt(@Nullable ServerPlayerEntity owner,
			@Nullable UUID actorId) {
		if (owner == null || actorId == null || owner.func_184102_h() == null)
			return null;
		ServerWorld overworld = owner.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || owner.field_70170_p != overworld)
			return null;
		HuntForItachiAttempt attempt = ClanMissionWorldData.get(overworld).getHuntForItachiAttempt(owner.func_110124_au());
		return attempt != null && attempt.isActive() && actorId.equals(attempt.getActorId()) ? attempt : null;
	}

	/**
	 * Template and encounter type must both match, so the same template spawned for another
	 * encounter is not treated as this actor.
	 */
	public static boolean isHuntDeidaraContact(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_hunt_deidara_contact".equals(npc.getTemplateId())
				&& "clan_mission_hunt_for_itachi".equals(npc.getEncounterType());
	}

	public static boolean isHuntItachiShadow(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_hunt_itachi_shadow".equals(npc.getTemplateId())
				&& "clan_mission_hunt_for_itachi".equals(npc.getEncounterType());
	}

	public static boolean isHuntItachiContact(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_hunt_itachi_contact".equals(npc.getTemplateId())
				&& "clan_mission_hunt_for_itachi".equals(npc.getEncounterType());
	}

	public static boolean isHuntSeriousItachi(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_hunt_itachi_serious".equals(npc.getTemplateId())
				&& "clan_mission_hunt_for_itachi".equals(npc.getEncounterType());
	}

	public static boolean isHuntDialogueActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return isHuntDeidaraContact(npc) || isHuntItachiContact(npc);
	}

	public static boolean isHuntCombatItachi(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return isHuntItachiShadow(npc) || isHuntSeriousItachi(npc);
	}

	public static boolean isHuntForItachiActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return isHuntDialogueActor(npc) || isHuntCombatItachi(npc);
	}

	public static boolean isFatedBrothersActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		// Accepts the serious Hunt Itachi template too. The encounter type is what separates it
		// from the Hunt actor.
		return npc != null && "clan_mission_fated_brothers".equals(npc.getEncounterType()) && (
				"sasuke_hunt_itachi_serious".equals(npc.getTemplateId())
						|| "sasuke_fated_brothers_itachi".equals(npc.getTemplateId()));
	}

	public static boolean isItachiFugaku(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "itachi_fugaku_contact".equals(npc.getTemplateId())
				&& "clan_mission_itachi_fugaku".equals(npc.getEncounterType());
	}

	public static boolean isItachiHiruzen(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "itachi_hiruzen_contact".equals(npc.getTemplateId())
				&& "clan_mission_itachi_hiruzen".equals(npc.getEncounterType());
	}

	public static boolean isItachiDanzo(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "itachi_danzo_contact".equals(npc.getTemplateId())
				&& "clan_mission_itachi_danzo".equals(npc.getEncounterType());
	}

	public static boolean isItachiAnbuActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "clan_mission_itachi_anbu_ambush".equals(npc.getEncounterType()) && (
				"itachi_anbu_blade_leader".equals(npc.getTemplateId())
						|| "itachi_anbu_flanker".equals(npc.getTemplateId())
						|| "itachi_anbu_ranged_support".equals(npc.getTemplateId()));
	}

	public static boolean isItachiShisui(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "itachi_shisui_contact".equals(npc.getTemplateId())
				&& "clan_mission_itachi_shisui".equals(npc.getEncounterType());
	}

	public static boolean isItachiNightActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "clan_mission_itachi_night_of_tragedy".equals(npc.getEncounterType())
				&& ShinobiNpcTemplateRegistry.isNightOfTragedyTemplate(npc.getTemplateId());
	}

	public static boolean isTrainingKakashi(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_chidori_training_kakashi".equals(npc.getTemplateId())
				&& "clan_mission_kakashi_training".equals(npc.getEncounterType());
	}

	private static boolean isContactOrochimaru(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_orochimaru_contact".equals(npc.getTemplateId())
				&& "clan_mission_orochimaru_contact".equals(npc.getEncounterType());
	}

	private static boolean isBaseOrochimaru(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "sasuke_orochimaru_sound_base".equals(npc.getTemplateId())
				&& "clan_mission_orochimaru_base".equals(npc.getEncounterType());
	}

	/**
	 * Three bars tied to a single owner. Each is created visible with that owner already added.
	 */
	private static final class SeveringBossBars {
		private final ServerBossInfo naruto;
		private final ServerBossInfo sakura;
		private final ServerBossInfo sai;

		private SeveringBossBars(ServerPlayerEntity owner) {
			naruto = create("Naruto Uzumaki", BossInfo.Color.YELLOW, owner);
			sakura = create("Sakura Haruno", BossInfo.Color.RED, owner);
			sai = create("Sai", BossInfo.Color.WHITE, owner);
		}

		private static ServerBossInfo create(String name, BossInfo.Color color, ServerPlayerEntity owner) {
			ServerBossInfo bar = new ServerBossInfo(new StringTextComponent(name), color, BossInfo.Overlay.PROGRESS);
			bar.func_186760_a(owner);
			bar.func_186758_d(true);
			return bar;
		}

		private void update(@Nullable LivingEntity narutoActor, @Nullable LivingEntity sakuraActor,
				@Nullable LivingEntity saiActor) {
			update(naruto, narutoActor);
			update(sakura, sakuraActor);
			update(sai, saiActor);
		}

		private static void update(ServerBossInfo bar, @Nullable LivingEntity actor) {
			// A missing or dead actor shows an empty bar. Dividing by at least 1 avoids division
			// by zero when max health is 0, and the clamp keeps the fraction in 0 to 1.
			bar.func_186735_a(actor == null || !actor.func_70089_S() ? 0.0F
					: MathHelper
							.func_76131_a(actor.func_110143_aJ() / Math.max(1.0F, actor.func_110138_aP()), 0.0F, 1.0F));
			// Visibility is set again on every update so a bar hidden earlier reappears.
			bar.func_186758_d(true);
		}

		private void hide() {
			hide(naruto);
			hide(sakura);
			hide(sai);
		}

		private static void hide(ServerBossInfo bar) {
			// Iterates over a copy because removing players changes the bar's own collection.
			for (ServerPlayerEntity player : new ArrayList<>(bar.func_186757_c()))
				bar.func_186761_b(player);
			bar.func_186758_d(false);
		}
	}

	/**
	 * Pages start at 0. expiresAtTick is an absolute tick value, not a duration.
	 */
	private static final class DialogueSession {
		private final UUID playerId;
		private final UUID sourceId;
		private final String dimensionId;
		private final String dialogueId;
		private final long expiresAtTick;
		private int pageIndex;

		private DialogueSession(UUID playerId, UUID sourceId, String dimensionId, String dialogueId,
				long expiresAtTick) {
			this.playerId = playerId;
			this.sourceId = sourceId;
			this.dimensionId = dimensionId;
			this.dialogueId = dialogueId;
			this.expiresAtTick = expiresAtTick;
			this.pageIndex = 0;
		}
	}

	private static final class ItachiNightCastContext {
		private final UUID ownerId;
		private final UUID attemptId;

		private ItachiNightCastContext(UUID ownerId, UUID attemptId) {
			// Both ids are required up front, so a context without an owner or attempt can never
			// be built.
			if (ownerId == null || attemptId == null)
				throw new IllegalArgumentException("Night of Tragedy cast context requires owner and attempt ids.");
			this.ownerId = ownerId;
			this.attemptId = attemptId;
		}
	}
}
