package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class ClanMissionSystem {
	public static final BlockPos PRISONER_YARD_POS = new BlockPos(-1132, 48, -1833);
	public static final BlockPos ITACHI_ANBU_POS = new BlockPos(-1381, 47, -310);
	public static final BlockPos ITACHI_SHISUI_CLIFF_POS = new BlockPos(-1546, 79, -371);

	@Nullable private static BlockPos findPrisonerSpawn(ServerWorld world) {
		// Spawns are picked in a ring 6 to 30 blocks from the yard centre.
		for (int attempt = 0; attempt < 48; attempt++) {
			double angle = world.field_73012_v.nextDouble() * Math.PI * 2.0D;
			// Squaring the radius range keeps spawns evenly spread over the ring's area instead of
			// bunching near the centre. 36 + 0 × 864 gives radius 6, and 36 + 1 × 864 = 900 gives
			// radius 30.
			double radius = Math.sqrt(36.0D + world.field_73012_v.nextDouble() * 864.0D);
			int x = PRISONER_YARD_POS.func_177958_n() + MathHelper.func_76128_c(Math.cos(angle) * radius);
			int z = PRISONER_YARD_POS.func_177952_p() + MathHelper.func_76128_c(Math.sin(angle) * radius);
			int dx = x - PRISONER_YARD_POS.func_177958_n();
			int dz = z - PRISONER_YARD_POS.func_177952_p();
			int horizontalDistanceSq = dx * dx + dz * dz;
			// Flooring the offsets can push a point just outside the 6 to 30 ring, so the squared
			// distance is checked again on whole blocks.
			if (horizontalDistanceSq < 36 || horizontalDistanceSq > 900)
				continue;
			BlockPos spawn = findPrisonerSpawnInAuthoredColumn(world, x, z);
			if (spawn != null)
				return spawn;
		}
		return null;
	}

	@Nullable private static BlockPos findPrisonerSpawnInAuthoredColumn(ServerWorld world, int x, int z) {
		// Probe the authored floor band first, then scan downward by explicit coordinates.
		for (int y = 46; y <= 50; y++) {
			BlockPos pos = new BlockPos(x, y, z);
			if (isSafeStandingPosition(world, pos))
				return pos;
		}
		for (int y = 45; y >= 0; y--) {
			BlockPos pos = new BlockPos(x, y, z);
			if (isSafeStandingPosition(world, pos))
				return pos;
		}
		return null;
	}

	private static boolean isWithinPrisonerSpawnVerticalEnvelope(ShinobiNpcEntity.CustomEntity prisoner) {
		// Spawn probes reach at most y 50, so 54 allows a few blocks above the highest probe.
		return prisoner.func_226278_cu_() >= 0.0D && prisoner.func_226278_cu_() <= 54.0D;
	}

	private static boolean isSafeStandingPosition(ServerWorld world, BlockPos pos) {
		// A radius of 0 checks only the target position's chunk. Unloaded positions always fail.
		if (world == null || pos == null || !world.isAreaLoaded(pos, 0))
			return false;
		return ShinobiNpcSpawnSafety.canStandAt(world, pos);
	}

	@Nullable private static ShinobiNpcEntity.CustomEntity createNpc(ServerWorld world, String templateId, int level, @Nullable ServerPlayerEntity owner, String encounter,
			BlockPos pos, boolean requireExact) {
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
		ShinobiNpcEntity.CustomEntity npc = ShinobiNpcEntity.entity.func_200721_a(world);
		if (npc == null)
			return null;
		npc.configure(template, level, owner, encounter);
		// Returns null when any step fails, so callers never receive an NPC that is unplaced or
		// not in the world.
		if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, pos, true, true) || !world.func_226669_j_(npc))
			return null;
		return world.func_217376_c(npc) ? npc : null;
	}

	@Nullable private static ShinobiNpcEntity.CustomEntity reconcileUniqueActor(ServerWorld world, @Nullable UUID savedId, BlockPos anchor, double radius, String templateId,
			String encounter) {
		ShinobiNpcEntity.CustomEntity selected = null;
		if (savedId != null) {
			Entity entity = world.func_217461_a(savedId);
			if (entity instanceof ShinobiNpcEntity.CustomEntity && matchesActor((ShinobiNpcEntity.CustomEntity) entity, templateId, encounter))
				selected = (ShinobiNpcEntity.CustomEntity) entity;
		}
		// Existing actors are discovered only in their loaded, immediate neighborhood.
		if (!world.isAreaLoaded(anchor, 1))
			return selected;
		// The first living match is kept. Every other copy is removed, and a duplicate training
		// Kakashi has its boss bar hidden first.
		for (ShinobiNpcEntity.CustomEntity match : actorsNear(world, anchor, radius, templateId, encounter)) {
			if (selected == null)
				selected = match;
			else if (selected != match) {
				if (isTrainingKakashi(match))
					hideKakashiBossBar(match.func_110124_au());
				match.func_70106_y();
			}
		}
		return selected;
	}

	private static List<ShinobiNpcEntity.CustomEntity> actorsNear(ServerWorld world, BlockPos center, double radius, String templateId, String encounter) {
		// The search box is a cube around the block, not a sphere, so corners reach farther than
		// the radius.
		AxisAlignedBB bounds = new AxisAlignedBB(center).func_72314_b(radius, radius, radius);
		return world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, npc -> matchesActor(npc, templateId, encounter));
	}

	private static boolean matchesActor(ShinobiNpcEntity.CustomEntity npc, String templateId, String encounter) {
		// Dead actors never match, so they are neither reused nor counted as duplicates.
		return npc != null && npc.func_70089_S() && templateId.equals(npc.getTemplateId()) && encounter.equals(npc.getEncounterType());
	}

	@Nullable private static ServerPlayerEntity nearestParticipant(ServerWorld world, BlockPos pos, String missionId, double radius) {
		ServerPlayerEntity best = null;
		// Starting at radius squared leaves out anyone beyond the radius. Because the test is <=,
		// a later player at equal distance replaces an earlier one.
		double bestDistance = radius * radius;
		for (ServerPlayerEntity player : world.func_217369_A()) {
			double distance = squaredDistance(player, pos);
			if (player.func_70089_S() && !player.func_175149_v() && distance <= bestDistance && isActiveTracked(player, missionId)) {
				best = player;
				bestDistance = distance;
			}
		}
		return best;
	}

	@Nullable private static LivingEntity nearestKakashiTarget(ServerWorld world, ShinobiNpcEntity.CustomEntity kakashi, double radius) {
		LivingEntity best = null;
		double bestDistance = radius * radius;
		AxisAlignedBB bounds = kakashi.func_174813_aQ().func_72314_b(radius, radius, radius);
		for (LivingEntity candidate : world.func_175647_a(LivingEntity.class, bounds,
				target -> target != kakashi && target.func_70089_S() && !target.func_175149_v())) {
			// Non-player candidates count only through the player responsible for them, and only
			// if that player is a living participant.
			ServerPlayerEntity owner = candidate instanceof ServerPlayerEntity ? (ServerPlayerEntity) candidate
					: ShinobiPartyRelations.resolveResponsiblePlayer(candidate, world);
			if (!isLivingKakashiParticipant(owner, world, kakashi))
				continue;
			double distance = candidate.func_70068_e(kakashi);
			// Strict < keeps the first candidate on ties, unlike the player searches.
			if (distance < bestDistance) {
				best = candidate;
				bestDistance = distance;
			}
		}
		return best;
	}

	@Nullable private static ServerPlayerEntity nearestPlayerAtStage(ServerWorld world, BlockPos pos, String missionId, String stage, double radius) {
		ServerPlayerEntity best = null;
		double bestDistance = radius * radius;
		for (ServerPlayerEntity player : world.func_217369_A()) {
			double distance = squaredDistance(player, pos);
			if (player.func_70089_S() && !player.func_175149_v() && distance <= bestDistance && isActiveAtStage(player, missionId, stage)) {
				best = player;
				bestDistance = distance;
			}
		}
		return best;
	}

	private static List<ServerPlayerEntity> activePrisonerTrackersNear(ServerWorld world) {
		List<ServerPlayerEntity> result = new ArrayList<>();
		for (ServerPlayerEntity player : world.func_217369_A())
			if (player.func_70089_S() && !player.func_175149_v() && isActiveTracked(player, "iceeramen:sasuke_chidori_current_mastery")
					&& isWithinPrisonerYardRange(player))
				result.add(player);
		return result;
	}

	@Nullable private static ServerPlayerEntity nearestEligibleTracker(List<ServerPlayerEntity> trackers, Entity actor) {
		ServerPlayerEntity best = null;
		// No range limit applies here, and an empty list gives null.
		double bestDistance = Double.MAX_VALUE;
		for (ServerPlayerEntity player : trackers) {
			double distance = player.func_70068_e(actor);
			if (distance < bestDistance) {
				best = player;
				bestDistance = distance;
			}
		}
		return best;
	}

	private static double squaredDistance(Entity entity, BlockPos pos) {
		// Adding 0.5 measures to the centre of the block.
		return entity.func_70092_e(pos.func_177958_n() + 0.5D, pos.func_177956_o() + 0.5D, pos.func_177952_p() + 0.5D);
	}

	private static boolean isWithinPrisonerYardRange(Entity entity) {
		return entity != null && isWithinPrisonerYardRange(entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_());
	}

	static boolean isWithinPrisonerYardRange(double x, double y, double z) {
		double dx = x - (PRISONER_YARD_POS.func_177958_n() + 0.5D);
		double dz = z - (PRISONER_YARD_POS.func_177952_p() + 0.5D);
		// Forms a cylinder around the yard centre: 96 blocks horizontally and 64 blocks up or
		// down.
		return dx * dx + dz * dz <= 96.0D * 96.0D && Math.abs(y - (PRISONER_YARD_POS.func_177956_o() + 0.5D)) <= 64.0D;
	}

	/**
	 * Returns false only for non-clan actors or non-server worlds. In the chain below, the first
	 * matching actor type wins.
	 */
	public static boolean onClanActorDeath(ShinobiNpcEntity.CustomEntity npc, @Nullable ServerPlayerEntity responsiblePlayer) {
		if (!isClanMissionActor(npc) || !(npc.field_70170_p instanceof ServerWorld))
			return false;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		ClanMissionWorldData data = ClanMissionWorldData.get(world);
		// Death events are counted once per actor UUID. A repeat still returns true so the caller
		// treats the actor as handled.
		if (!data.markActorDeathProcessed(npc.func_110124_au()))
			return true;
		if (isPrisoner(npc))
			data.removePrisonerActor(npc.func_110124_au());
		if (isTrainingKakashi(npc)) {
			completeKakashiAttempt(world, npc);
		} else if (isPrisoner(npc)) {
			creditPrisonerKill(responsiblePlayer, npc);
		} else if (isSeveringBondsClone(npc)) {
			removeSeveringClone(data, npc);
		} else if (isSeveringBondsCore(npc)) {
			completeSeveringCoreDeath(world, data, npc, responsiblePlayer);
		} else if (isSurpassingSerpentOrochimaru(npc)) {
			completeSurpassingSerpentDeath(world, data, npc, responsiblePlayer);
		} else if (isHuntCombatItachi(npc)) {
			completeHuntItachiDeath(world, data, npc, responsiblePlayer);
		} else if (isFatedBrothersActor(npc)) {
			completeFatedBrothersDeath(world, data, npc, responsiblePlayer);
		} else if (isItachiAnbuActor(npc)) {
			completeItachiAnbuDeath(world, data, npc, responsiblePlayer);
		} else if (isItachiShisui(npc)) {
			completeItachiShisuiDeath(world, data, npc);
		} else if (isItachiNightActor(npc)) {
			completeItachiNightActorDeath(world, data, npc, responsiblePlayer);
		}
		return true;
	}

	private static void completeItachiNightActorDeath(ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor,
			@Nullable ServerPlayerEntity responsiblePlayer) {
		// Only kills by the actor's owning player count.
		UUID ownerId = actor.getOwnerUUID();
		if (ownerId == null || responsiblePlayer == null || !ownerId.equals(responsiblePlayer.func_110124_au()))
			return;
		ClanMissionWorldData.ItachiNightAttempt attempt = data.getItachiNightAttempt(ownerId);
		if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null || !actor.belongsToMission(attempt.getAttemptId()))
			return;
		int slot = attempt.findActorSlot(actor.func_110124_au());
		if (slot < 0)
			return;
		int rosterIndex = attempt.getRosterIndex(slot);
		// The slot's roster index must match the index stored on the entity, so a slot that has
		// been reassigned can't credit a different Uchiha.
		if (rosterIndex < 0 || rosterIndex >= 50 || actor.getPersistentData().func_74762_e("iceeramen_itachi_night_roster_index") != rosterIndex)
			return;
		CompoundNBT root = playerRoot(responsiblePlayer);
		CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
		if (!"active".equals(night.func_74779_i("state")) || !"uchiha_district".equals(night.func_74779_i("stage")))
			return;
		long bit = 1L << rosterIndex;
		// Only the low 50 bits are kept, one per roster index from 0 to 49, so any stray higher
		// bit can't inflate the count. The mission completes when all 50 bits are set.
		long defeated = night.func_74763_f("defeated_mask") & 0x3FFFFFFFFFFFFL;
		// A roster index that is already defeated is never credited twice.
		if ((defeated & bit) != 0L)
			return;
		defeated |= bit;
		night.func_74772_a("defeated_mask", defeated);
		boolean complete = Long.bitCount(defeated) >= 50;
		if (complete)
			night.func_74757_a("reward_receipt", true);
		putMission(root, "iceeramen:itachi_night_of_tragedy", night);
		bumpRevision(root);
		savePlayerRoot(responsiblePlayer, root);
		attempt.clearActorSlot(slot);
		// The freed slot is refilled 40 ticks later (two seconds at 20 ticks per second).
		attempt.setNextRefillTick(world.func_82737_E() + 40L);
		data.markItachiNightDirty();
		ClanMissionNetwork.sendProgress(responsiblePlayer, createSnapshot(responsiblePlayer));
		requestSnapshot(responsiblePlayer, "Night of Tragedy Uchiha defeated");
		if (complete)
			completeItachiNightMission(responsiblePlayer, true);
	}

	private static void completeItachiAnbuDeath(ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor,
			@Nullable ServerPlayerEntity responsiblePlayer) {
		UUID ownerId = actor.getOwnerUUID();
		if (ownerId == null || responsiblePlayer == null || !ownerId.equals(responsiblePlayer.func_110124_au()))
			return;
		ClanMissionWorldData.ItachiAnbuAttempt attempt = data.getItachiAnbuAttempt(ownerId);
		if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null || !actor.belongsToMission(attempt.getAttemptId()))
			return;
		int mask = itachiAnbuRoleMask(actor);
		// A mask of 0 means the actor is not an ANBU role. Roles already marked dead are ignored,
		// so each role counts once.
		if (mask == 0 || !matchesItachiAnbuRoleActor(attempt, actor, mask) || (attempt.getDeadMask() & mask) != 0)
			return;
		attempt.setDeadMask(attempt.getDeadMask() | mask);
		data.markItachiAnbuDirty();
		sendItachiAnbuSnapshot(responsiblePlayer, "Itachi ANBU operative defeated");
		// The roll is resolved even when the player doesn't qualify, so an unqualified kill uses
		// up the attempt's only roll as a failure.
		if (attempt.getProgress() >= 3 && !attempt.isRollResolved()) {
			// The drop is rolled once, only for a living player at the ambush stage near the site.
			boolean qualified = responsiblePlayer.func_70089_S() && responsiblePlayer.field_70170_p == world
					&& isActiveTracked(responsiblePlayer, "iceeramen:itachi_shackling_stakes_mission")
					&& isActiveAtStage(responsiblePlayer, "iceeramen:itachi_shackling_stakes_mission", "root_ambush")
					&& squaredDistance(responsiblePlayer, ITACHI_ANBU_POS) <= 96.0D * 96.0D;
			boolean success = qualified && passesItachiAnbuDrop(responsiblePlayer.func_70681_au());
			attempt.resolveRoll(success);
			data.markItachiAnbuDirty();
			if (success) {
				awardItachiAnbuProof(responsiblePlayer);
				resetItachiAnbuAttempt(world, data, attempt, 0L, responsiblePlayer, false);
			} else {
				// A failed roll restarts after 2400 ticks (two minutes at 20 ticks per second). A
				// success restarts with no delay.
				resetItachiAnbuAttempt(world, data, attempt, world.func_82737_E() + 2400L, responsiblePlayer, true);
			}
		}
	}

	private static void completeItachiShisuiDeath(ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor) {
		UUID ownerId = actor.getOwnerUUID();
		if (ownerId == null)
			return;
		ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(ownerId);
		ClanMissionWorldData.ItachiShisuiAttempt attempt = data.getItachiShisuiAttempt(ownerId);
		// Only the role 2, phase 1 actor whose UUID is recorded on the attempt can finish this
		// step.
		if (owner == null || attempt == null || !attempt.isActive() || attempt.getRole() != 2 || attempt.getPhase() != 1
				|| !actor.func_110124_au().equals(attempt.getActorId()) || attempt.getAttemptId() == null
				|| !actor.belongsToMission(attempt.getAttemptId()))
			return;
		// Credit requires the owner near the cliff, a fall of at least eight blocks and the flagged fatal damage.
		boolean witnessed = owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
				&& isActiveTracked(owner, "iceeramen:itachi_mangekyo_awakening")
				&& isActiveAtStage(owner, "iceeramen:itachi_mangekyo_awakening", "shisui_fall")
				&& squaredDistance(owner, ITACHI_SHISUI_CLIFF_POS) <= 32.0D * 32.0D
				&& attempt.getStartY() - actor.func_226278_cu_() >= 8.0D
				&& actor.getPersistentData().func_74767_n("iceeramen_shisui_fatal_damage");
		// Any failed condition resets the whole attempt instead of leaving it half done.
		if (!witnessed) {
			resetItachiShisuiAttempt(world, data, attempt);
			return;
		}
		attempt.clearRuntime();
		data.markItachiShisuiDirty();
		completeItachiMangekyoMission(owner, true);
	}

	private static int itachiAnbuRoleMask(ShinobiNpcEntity.CustomEntity actor) {
		if (actor == null)
			return 0;
		if ("itachi_anbu_blade_leader".equals(actor.getTemplateId()))
			return 1;
		if ("itachi_anbu_flanker".equals(actor.getTemplateId()))
			return 2;
		if ("itachi_anbu_ranged_support".equals(actor.getTemplateId()))
			return 4;
		return 0;
	}

	private static boolean matchesItachiAnbuRoleActor(@Nullable ClanMissionWorldData.ItachiAnbuAttempt attempt, ShinobiNpcEntity.CustomEntity actor, int roleMask) {
		if (attempt == null || actor == null)
			return false;
		// Masks 1, 2 and 4 map to blade, flanker and support. Any other mask gives null and never
		// matches.
		UUID expected = roleMask == 1 ? attempt.getBladeId() : roleMask == 2 ? attempt.getFlankerId() : roleMask == 4 ? attempt.getSupportId() : null;
		return expected != null && expected.equals(actor.func_110124_au());
	}

	private static boolean matchesItachiAnbuAttemptActor(@Nullable ClanMissionWorldData.ItachiAnbuAttempt attempt, ShinobiNpcEntity.CustomEntity actor) {
		return attempt != null && attempt.isActive() && attempt.getAttemptId() != null && actor != null && actor.getOwnerUUID() != null
				&& actor.getOwnerUUID().equals(attempt.getOwnerId()) && actor.belongsToMission(attempt.getAttemptId())
				&& matchesItachiAnbuRoleActor(attempt, actor, itachiAnbuRoleMask(actor));
	}

	static boolean passesItachiAnbuDrop(Random random) {
		if (random == null)
			throw new IllegalArgumentException("Itachi ANBU drop roll requires a random source.");
		// Gives a 10% chance per roll.
		return random.nextDouble() < 0.10D;
	}

	private static void reconcileItachiAnbuRoll(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return;
		// Attempts are stored in the overworld's data whatever dimension the player is in.
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null)
			return;
		ClanMissionWorldData.ItachiAnbuAttempt attempt = ClanMissionWorldData.get(overworld).getItachiAnbuAttempt(player.func_110124_au());
		// A resolved successful roll is restored without rolling again.
		if (attempt != null && attempt.isRollResolved() && attempt.didRollSucceed())
			awardItachiAnbuProof(player);
	}

	private static void awardItachiAnbuProof(ServerPlayerEntity player) {
		CompoundNBT root = playerRoot(player);
		CompoundNBT mission = mission(root, "iceeramen:itachi_shackling_stakes_mission");
		// Returns early only when the proof, the notification and the unlocked node are all in
		// place.
		if (mission.func_74767_n("proof_awarded") && mission.func_74767_n("drop_notified")
				&& JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_shackling_stakes"))
			return;
		if (!mission.func_74767_n("proof_awarded")) {
			mission.func_74757_a("proof_awarded", true);
			mission.func_74778_a("stage", "shisui_report");
			putMission(root, "iceeramen:itachi_shackling_stakes_mission", mission);
			root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_shackling_stakes_mission");
			bumpRevision(root);
			savePlayerRoot(player, root);
		}
		// If the node can't be unlocked, the notification is held back so a later call retries.
		// The proof flag is already saved.
		if (!ensureMissionNodeUnlocked(player, "itachi_shackling_stakes"))
			return;
		// The flag is saved before sending, so the notification goes out only once.
		if (!mission.func_74767_n("drop_notified")) {
			mission.func_74757_a("drop_notified", true);
			putMission(root, "iceeramen:itachi_shackling_stakes_mission", mission);
			savePlayerRoot(player, root);
			IceeMenuNetwork.sendDropNotification(player, "Shackling Stakes", "Masked ANBU", "CLAN MISSION", -4631041, 1);
		}
		requestSnapshot(player, "Shackling Stakes proof awarded");
	}
}
