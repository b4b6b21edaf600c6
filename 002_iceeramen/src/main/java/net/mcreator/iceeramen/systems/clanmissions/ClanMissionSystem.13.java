package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

public final class ClanMissionSystem {

	public static final BlockPos SOUND_BASE_POS = new BlockPos(-976, 35, -1807);
	
	public static final BlockPos PRISONER_YARD_POS = new BlockPos(-1132, 48, -1833);
	
	public static final BlockPos SEVERING_BONDS_POS = new BlockPos(-950, 65, -2015);
	/**
	 * The three cores stand 3 blocks apart along z (-2018, -2015, -2012). Naruto shares the site
	 * anchor, so moving SEVERING_BONDS_POS also moves him.
	 */
	public static final BlockPos SEVERING_NARUTO_POS = SEVERING_BONDS_POS;
	public static final BlockPos SEVERING_SAKURA_POS = new BlockPos(-950, 65, -2018);
	public static final BlockPos SEVERING_SAI_POS = new BlockPos(-950, 65, -2012);
	private static final ResourceLocation ITACHI_KATANA_ID = new ResourceLocation("iceeramen", "itachi_katana");
	// Set once per runtime after active attempts left over from a previous session are reset.
	private static boolean SEVERING_RUNTIME_RECONCILED;

	private static void tickSoundBaseOrochimaru(ServerWorld world, ClanMissionWorldData data) {
		ShinobiNpcEntity.CustomEntity actor = reconcileUniqueActor(world, data.getSoundBaseOrochimaruId(),
				SOUND_BASE_POS, 48D, "sasuke_orochimaru_sound_base", "clan_mission_orochimaru_base");
		// Clear a stale id so a later arrival can spawn a new boss. Adopt the id of any matching
		// actor found nearby.
		if (actor == null && data.getSoundBaseOrochimaruId() != null) {
			data.setSoundBaseOrochimaruId(null);
		}
		if (actor != null && !actor.func_110124_au().equals(data.getSoundBaseOrochimaruId())) {
			data.setSoundBaseOrochimaruId(actor.func_110124_au());
		}

		ServerPlayerEntity arrival = nearestPlayerAtStage(world, SOUND_BASE_POS,
				"iceeramen:sasuke_orochimaru_invitation", "travel", 96D);
		// The boss appears only when a player at the "travel" stage is within 96 blocks and the
		// post is loaded.
		if (actor == null && arrival != null && world.isAreaLoaded(SOUND_BASE_POS, 1)) {
			actor = createNpc(world, "sasuke_orochimaru_sound_base", 70, null, "clan_mission_orochimaru_base",
					SOUND_BASE_POS, false);
			if (actor != null) {
				actor.func_94061_f(true);
				actor.func_184224_h(true);
				actor.func_110163_bv();
				actor.field_70177_z = 90F;
				actor.field_70761_aq = 90F;
				actor.field_70759_as = 90F;
				actor.setEncounterTeamId("iceeramen:sasuke_orochimaru_invitation");
				data.setSoundBaseOrochimaruId(actor.func_110124_au());
			}
		}

		// Keep the boss pinned at its post: no target, no movement, fixed facing.
		if (actor != null) {
			actor.func_70624_b(null);
			actor.func_70604_c(null);
			actor.func_70661_as().func_75499_g();
			actor.func_189654_d(true);
			actor.func_213317_d(Vector3d.field_186680_a);
			// Teleport only after drifting more than 0.1 blocks (0.01 squared), not on every tick.
			if (actor.func_70092_e(SOUND_BASE_POS.func_177958_n() + 0.5, SOUND_BASE_POS.func_177956_o(),
					SOUND_BASE_POS.func_177952_p() + 0.5) > 0.01D) {
				actor.func_70634_a(SOUND_BASE_POS.func_177958_n() + 0.5, SOUND_BASE_POS.func_177956_o(), SOUND_BASE_POS.func_177952_p() + 0.5);
			}
			actor.field_70177_z = 90F;
			actor.field_70761_aq = 90F;
			actor.field_70759_as = 90F;
		}
	}

	private static void tickPrisonerPool(ServerWorld world, ClanMissionWorldData data) {
		List<ServerPlayerEntity> trackers = activePrisonerTrackersNear(world);
		long now = world.func_82737_E();
		if (trackers.isEmpty()) {
			// Pending wave state means a player just left, so recorded prisoners are cleared now
			// rather than on the 20-tick throttle.
			boolean immediateCleanup = data.getPrisonersScheduled() > 0 || data.getNextPrisonerSpawnTick() > 0L
					|| data.getNextPrisonerWaveTick() > 0L;
			if (immediateCleanup || now % 20L == 0L) {
				for (java.util.UUID actorId : data.getPrisonerActorIds()) {
					Entity entity = world.func_217461_a(actorId);
					// Ids are forgotten only when the entity was found and discarded. Unloaded
					// prisoners stay recorded so they can be discarded once loaded.
					if (entity != null)
						entity.func_70106_y();
					if (entity != null)
						data.removePrisonerActor(actorId);
				}
			}
			if (now % 100L == 0L && world.isAreaLoaded(PRISONER_YARD_POS, 1)) {
				for (ShinobiNpcEntity.CustomEntity prisoner : actorsNear(world, PRISONER_YARD_POS, 128D,
						"sasuke_sound_prisoner", "clan_mission_sound_prisoner")) {
					data.removePrisonerActor(prisoner.func_110124_au());
					prisoner.func_70106_y();
				}
			}
			// Reset the scheduler so the next tracker starts a fresh wave.
			data.resetPrisonerScheduler();
			return;
		}

		List<ShinobiNpcEntity.CustomEntity> prisoners = actorsNear(world, PRISONER_YARD_POS, 128D,
				"sasuke_sound_prisoner", "clan_mission_sound_prisoner");
		// This avoids adding a prisoner twice when it is found both by the area scan and through
		// the recorded ids.
		Set<java.util.UUID> loadedIds = new HashSet<>();
		for (ShinobiNpcEntity.CustomEntity prisoner : prisoners) {
			loadedIds.add(prisoner.func_110124_au());
			data.addPrisonerActor(prisoner.func_110124_au());
		}
		for (java.util.UUID actorId : data.getPrisonerActorIds()) {
			Entity entity = world.func_217461_a(actorId);
			if (entity instanceof ShinobiNpcEntity.CustomEntity
					&& matchesActor((ShinobiNpcEntity.CustomEntity) entity, "sasuke_sound_prisoner",
							"clan_mission_sound_prisoner")) {
				if (loadedIds.add(actorId))
					prisoners.add((ShinobiNpcEntity.CustomEntity) entity);
			} else if (entity != null || world.isAreaLoaded(PRISONER_YARD_POS, 128)) {
				data.removePrisonerActor(actorId);
			}
		}
		// Keep at most 20 prisoners. Any beyond index 19 are discarded and forgotten.
		if (prisoners.size() > 20) {
			for (int index = 20; index < prisoners.size(); index++) {
				data.removePrisonerActor(prisoners.get(index).func_110124_au());
				prisoners.get(index).func_70106_y();
			}
			prisoners = new ArrayList<>(prisoners.subList(0, 20));
		}

		Iterator<ShinobiNpcEntity.CustomEntity> prisonerIterator = prisoners.iterator();
		while (prisonerIterator.hasNext()) {
			ShinobiNpcEntity.CustomEntity prisoner = prisonerIterator.next();
			double dx = prisoner.func_226277_ct_() - (PRISONER_YARD_POS.func_177958_n() + 0.5D);
			double dz = prisoner.func_226281_cx_() - (PRISONER_YARD_POS.func_177952_p() + 0.5D);
			// A prisoner is out of bounds if it is more than 35 blocks horizontally from the yard
			// centre or outside the vertical envelope. If no return spot exists, it is removed and
			// the scheduled count is lowered (never below 0) so the wave can refill.
			if (dx * dx + dz * dz > 35D * 35D || !isWithinPrisonerSpawnVerticalEnvelope(prisoner)) {
				BlockPos returnPos = findPrisonerSpawn(world);
				if (returnPos == null) {
					data.removePrisonerActor(prisoner.func_110124_au());
					data.setPrisonersScheduled(Math.max(0, data.getPrisonersScheduled() - 1));
					prisoner.func_70106_y();
					prisonerIterator.remove();
					continue;
				}
				prisoner.func_70661_as().func_75499_g();
				prisoner.func_213317_d(Vector3d.field_186680_a);
				prisoner.func_70634_a(returnPos.func_177958_n() + 0.5D, returnPos.func_177956_o(), returnPos.func_177952_p() + 0.5D);
			}
			// Max health and current health are forced to 1 every tick, so any hit kills.
			prisoner.func_110148_a(Attributes.field_233818_a_).func_111128_a(1D);
			if (prisoner.func_110143_aJ() > 1F) {
				prisoner.func_70606_j(1F);
			}
			ServerPlayerEntity target = nearestEligibleTracker(trackers, prisoner);
			if (prisoner.func_70638_az() != target) {
				prisoner.func_70624_b(target);
			}
		}

		// Once 20 have spawned, nothing more spawns until every recorded prisoner is gone. After
		// the delay the count resets and spawning resumes at once.
		if (data.getPrisonersScheduled() >= 20) {
			if (data.getPrisonerActorIds().isEmpty()) {
				if (data.getNextPrisonerWaveTick() == 0L) {
					data.setNextPrisonerWaveTick(now + 60L); // 3 秒波次间隔
				} else if (now >= data.getNextPrisonerWaveTick()) {
					data.setPrisonersScheduled(0);
					data.setNextPrisonerWaveTick(0L);
					data.setNextPrisonerSpawnTick(now);
				}
			}
			return;
		}
		// One spawn per 10 ticks. A full wave of 20 starting at tick t places its last prisoner at
		// t+190.
		if (data.getPrisonerActorIds().size() >= 20 || now < data.getNextPrisonerSpawnTick())
			return;
		BlockPos spawn = findPrisonerSpawn(world);
		if (spawn == null) {
			// Retry on the next tick when no spawn spot is found.
			data.setNextPrisonerSpawnTick(now + 1L);
			return;
		}
		ShinobiNpcEntity.CustomEntity prisoner = createNpc(world, "sasuke_sound_prisoner", 1, null,
				"clan_mission_sound_prisoner", spawn, false);
		if (prisoner == null) {
			data.setNextPrisonerSpawnTick(now + 1L);
			return;
		}
		prisoner.func_110148_a(Attributes.field_233818_a_).func_111128_a(1D);
		prisoner.func_70606_j(1F);
		prisoner.func_110163_bv();
		prisoner.func_98053_h(false);
		prisoner.func_184642_a(EquipmentSlotType.MAINHAND, 0F);
		prisoner.setEncounterTeamId("iceeramen:sasuke_chidori_current_mastery");
		if (world.field_73012_v.nextBoolean()) {
			Item katana = ForgeRegistries.ITEMS.getValue(ITACHI_KATANA_ID);
			if (katana == null)
				throw new IllegalStateException("Sound prisoner loadout requires registered item "
						+ ITACHI_KATANA_ID + ".");
			prisoner.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(katana));
		}
		data.addPrisonerActor(prisoner.func_110124_au());
		data.setPrisonersScheduled(data.getPrisonersScheduled() + 1);
		data.setNextPrisonerSpawnTick(now + 10L);
	}

	private static void tickSeveringBonds(ServerWorld world, ClanMissionWorldData data) {
		long now = world.func_82737_E();
		// This runs on the first tick of the runtime. Every attempt still marked active from saved
		// data is reset, because its actors cannot be matched to a live fight. The owner is
		// notified only if online.
		if (!SEVERING_RUNTIME_RECONCILED) {
			SEVERING_RUNTIME_RECONCILED = true;
			// This loop and the per-tick loop iterate over copies, so the loop is unaffected if a
			// reset changes the stored attempts.
			for (ClanMissionWorldData.SeveringBondsAttempt attempt : new ArrayList<>(data.getSeveringBondsAttempts())) {
				if (!attempt.isActive())
					continue;
				ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(attempt.getOwnerId());
				resetSeveringBondsAttempt(world, data, attempt, severingRetryTickForInterruption(attempt, now), owner,
						owner != null);
			}
		}
		if (now % 20L == 0L && world.isAreaLoaded(SEVERING_BONDS_POS, 1)) {
			cleanupStaleSeveringActors(world, data);
		}
		for (ClanMissionWorldData.SeveringBondsAttempt attempt : new ArrayList<>(data.getSeveringBondsAttempts())) {
			if (!attempt.isActive())
				continue;
			ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(attempt.getOwnerId());
			// An attempt stays valid only while its owner is online, in this world, alive,
			// tracking the mission and within 96 blocks. Any failure resets it with a retry tick.
			boolean valid = owner != null && owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
					&& isActiveTracked(owner, "iceeramen:sasuke_severing_bonds")
					&& squaredDistance(owner, SEVERING_BONDS_POS) <= 96D * 96D;
			if (!valid) {
				resetSeveringBondsAttempt(world, data, attempt, severingRetryTickForInterruption(attempt, now), owner,
						true);
				continue;
			}
			tickActiveSeveringBondsAttempt(world, data, attempt, owner);
		}
		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
			if (player.field_70170_p != world || !player.func_70089_S() || player.func_175149_v()
					|| !isActiveTracked(player, "iceeramen:sasuke_severing_bonds"))
				continue;
			ClanMissionWorldData.SeveringBondsAttempt attempt = data.getSeveringBondsAttempt(player.func_110124_au());
			if (attempt != null && attempt.isActive())
				continue;
			// A player with no earlier attempt has retry tick 0 and can start immediately.
			long retryTick = attempt == null ? 0L : attempt.getRetryTick();
			if (now < retryTick || !isWithinSeveringStartRange(player))
				continue;
			spawnSeveringBondsAttempt(world, data, player);
		}
	}

	private static void cleanupStaleSeveringActors(ServerWorld world, ClanMissionWorldData data) {
		// The box extends 128 blocks horizontally and 64 vertically.
		AxisAlignedBB bounds = new AxisAlignedBB(SEVERING_BONDS_POS).func_72314_b(128D, 64D, 128D);
		for (ShinobiNpcEntity.CustomEntity actor : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds,
				ClanMissionSystem::isSeveringBondsActor)) {
			java.util.UUID ownerId = actor.getOwnerUUID();
			ClanMissionWorldData.SeveringBondsAttempt attempt = data.getSeveringBondsAttempt(ownerId);
			// An actor survives cleanup only if its owner's attempt is active, the actor carries
			// that attempt id, and it is one of that attempt's cores or clones.
			boolean current = attempt != null && attempt.isActive() && attempt.getAttemptId() != null
					&& actor.belongsToMission(attempt.getAttemptId())
					&& (actor.func_110124_au().equals(attempt.getNarutoId()) || actor.func_110124_au().equals(attempt.getSakuraId())
							|| actor.func_110124_au().equals(attempt.getSaiId())
							|| attempt.getCloneIds().contains(actor.func_110124_au()));
			if (!current)
				actor.func_70106_y();
		}
	}

	private static void tickActiveSeveringBondsAttempt(ServerWorld world, ClanMissionWorldData data,
			ClanMissionWorldData.SeveringBondsAttempt attempt, ServerPlayerEntity owner) {
		ShinobiNpcEntity.CustomEntity naruto = loadedSeveringCore(world, attempt, attempt.getNarutoId(),
				"sasuke_severing_bonds_naruto", 1);
		ShinobiNpcEntity.CustomEntity sakura = loadedSeveringCore(world, attempt, attempt.getSakuraId(),
				"sasuke_severing_bonds_sakura", 2);
		ShinobiNpcEntity.CustomEntity sai = loadedSeveringCore(world, attempt, attempt.getSaiId(),
				"sasuke_severing_bonds_sai", 4);
		// Dead-mask bits are 1 for Naruto, 2 for Sakura and 4 for Sai. A null core is expected
		// once its bit is set. A null core whose bit is clear means the fight lost a live role, so
		// the attempt resets.
		boolean missingLiveRole = ((attempt.getDeadMask() & 1) == 0 && naruto == null)
				|| ((attempt.getDeadMask() & 2) == 0 && sakura == null)
				|| ((attempt.getDeadMask() & 4) == 0 && sai == null);
		if (missingLiveRole) {
			resetSeveringBondsAttempt(world, data, attempt, severingRetryTickForInterruption(attempt, world.func_82737_E()), owner, true);
			return;
		}

		leashSeveringActor(naruto, SEVERING_NARUTO_POS);
		leashSeveringActor(sakura, SEVERING_SAKURA_POS);
		leashSeveringActor(sai, SEVERING_SAI_POS);

		List<ShinobiNpcEntity.CustomEntity> clones = new ArrayList<>();
		// Iterate over a copy because failing clones are removed from the attempt inside the loop.
		for (java.util.UUID id : new ArrayList<>(attempt.getCloneIds())) {
		Entity entity = world.func_217461_a(id);
		if (entity instanceof ShinobiNpcEntity.CustomEntity
				&& isSeveringBondsClone((ShinobiNpcEntity.CustomEntity) entity) && entity.func_70089_S()
				&& attempt.getAttemptId() != null && ((ShinobiNpcEntity.CustomEntity) entity).belongsToMission(attempt.getAttemptId()))
			clones.add((ShinobiNpcEntity.CustomEntity) entity);
		else {
			if (entity != null) entity.func_70106_y();
			attempt.removeCloneId(id);
			data.markSeveringBondsDirty();
		}
		}
		pruneSeveringSaiJutsuEntities(world, data, attempt);
			boolean mirrorAssault = tickClanMissionMirrorAssault(owner, naruto, sakura, sai);
			// The |= does not short-circuit, so clone mirror assaults still tick after a core one
			// returns true. The coordinator runs only when neither did.
			mirrorAssault |= tickClanMissionMirrorAssault(owner, clones);
			if (!mirrorAssault)
				SeveringBondsCoordinator.tick(world, owner, data, attempt, naruto, sakura, sai, clones);
			updateSeveringBossBars(owner, attempt, naruto, sakura, sai);
	}

	/**
	 * Returns null for a dead role, a null id, an unloaded or dead entity, or any template,
	 * encounter, attempt or owner mismatch.
	 */
	private static @Nullable ShinobiNpcEntity.CustomEntity loadedSeveringCore(ServerWorld world,
			ClanMissionWorldData.SeveringBondsAttempt attempt, @Nullable java.util.UUID actorId, String templateId,
			int deadMask) {
		if ((attempt.getDeadMask() & deadMask) != 0 || actorId == null)
			return null;
		Entity entity = world.func_217461_a(actorId);
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !entity.func_70089_S())
			return null;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		return templateId.equals(npc.getTemplateId())
				&& "clan_mission_severing_bonds".equals(npc.getEncounterType())
				&& attempt.getAttemptId() != null
				&& npc.belongsToMission(attempt.getAttemptId())
				&& attempt.getOwnerId().equals(npc.getOwnerUUID())
				? npc
				: null;
	}

	private static void leashSeveringActor(@Nullable ShinobiNpcEntity.CustomEntity actor, BlockPos returnPos) {
		if (actor == null)
			return;
		BlockPos home = severingHome(actor, returnPos);
		// Actors within 64 blocks of home are left alone. Rooted actors are never teleported.
		if (squaredDistance(actor, home) <= 64D * 64D)
			return;
		if (CombatControlStatusSystem.isMovementRooted(actor))
			return;
		actor.func_70661_as().func_75499_g();
		actor.func_213317_d(Vector3d.field_186680_a);
		actor.func_70634_a(home.func_177958_n() + 0.5D, home.func_177956_o(), home.func_177952_p() + 0.5D);
	}

	private static void spawnSeveringBondsAttempt(ServerWorld world, ClanMissionWorldData data, ServerPlayerEntity owner) {
		if (!world.isAreaLoaded(SEVERING_BONDS_POS, 1))
			return;
		BlockPos narutoSpawn = resolveSeveringSpawnPosition(world, SEVERING_NARUTO_POS);
		BlockPos sakuraSpawn = resolveSeveringSpawnPosition(world, SEVERING_SAKURA_POS);
		BlockPos saiSpawn = resolveSeveringSpawnPosition(world, SEVERING_SAI_POS);
		if (narutoSpawn == null || sakuraSpawn == null || saiSpawn == null)
			return;
		// Owner level plus 4, clamped to 70..100. For example, 50 gives 70, 80 gives 84 and 98
		// gives 100.
		int level = Math.min(100, Math.max(70, ProgressionSystem.getLevel(owner) + 4));
		java.util.UUID attemptId = java.util.UUID.randomUUID();
		// Sources are flagged before the cores spawn, so only entities that existed before the
		// attempt are marked.
		markPreexistingSeveringSources(world, owner);
		String teamId = "iceeramen:sasuke_severing_bonds:" + owner.func_110124_au() + ":" + attemptId;
		ShinobiNpcEntity.CustomEntity naruto = createPrivateSeveringNpc(world, "sasuke_severing_bonds_naruto", level,
				owner, narutoSpawn);
		ShinobiNpcEntity.CustomEntity sakura = createPrivateSeveringNpc(world, "sasuke_severing_bonds_sakura", level,
				owner, sakuraSpawn);
		ShinobiNpcEntity.CustomEntity sai = createPrivateSeveringNpc(world, "sasuke_severing_bonds_sai", level,
				owner, saiSpawn);
		// All three cores spawn or none do. A partial spawn is discarded and retried on a later
		// tick.
		if (naruto == null || sakura == null || sai == null) {
			if (naruto != null)
				naruto.func_70106_y();
			if (sakura != null)
				sakura.func_70106_y();
			if (sai != null)
				sai.func_70106_y();
			return;
		}
		configureSeveringCore(naruto, attemptId, "naruto", teamId, narutoSpawn);
		configureSeveringCore(sakura, attemptId, "sakura", teamId, sakuraSpawn);
		configureSeveringCore(sai, attemptId, "sai", teamId, saiSpawn);
		Item katana = ForgeRegistries.ITEMS.getValue(ITACHI_KATANA_ID);
		// Discard the cores before throwing so none remain without a recorded attempt.
		if (katana == null) {
			naruto.func_70106_y();
			sakura.func_70106_y();
			sai.func_70106_y();
			throw new IllegalStateException("Severing Bonds Sai requires registered item " + ITACHI_KATANA_ID + ".");
		}
		sai.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(katana));
		sai.func_184642_a(EquipmentSlotType.MAINHAND, 0F);
		// The attempt is recorded only after all three cores exist. The player's earlier record is
		// reused.
		ClanMissionWorldData.SeveringBondsAttempt attempt = data.getOrCreateSeveringBondsAttempt(owner.func_110124_au());
		attempt.begin(attemptId, level, world.func_82737_E(), world.field_73012_v.nextInt());
		attempt.setCoreActorIds(naruto.func_110124_au(), sakura.func_110124_au(), sai.func_110124_au());
		data.markSeveringBondsDirty();
		ShinobiSquadSystem.recallForClanMission(owner);
		sendSeveringProgress(owner, 0);
		updateSeveringBossBars(owner, attempt, naruto, sakura, sai);
	}

	private static void markPreexistingSeveringSources(ServerWorld world, ServerPlayerEntity owner) {
		if (world == null || owner == null) return;
		world.getEntities().forEach(entity -> {
			// The owner, other players and Severing Bonds actors are never flagged.
			if (entity == null || entity == owner || entity instanceof ServerPlayerEntity
					|| isSeveringBondsActor(clanNpc(entity))) return;
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			// Flag entities the owner is already responsible for when the attempt starts.
			if (responsible != null && owner.func_110124_au().equals(responsible.func_110124_au())) {
				entity.getPersistentData().func_74757_a("iceeramen_severing_preexisting_source", true);
			}
		});
	}

}
