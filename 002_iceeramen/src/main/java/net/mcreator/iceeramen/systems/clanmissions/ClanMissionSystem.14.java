package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class ClanMissionSystem {

	public static final BlockPos SEVERING_BONDS_POS = new BlockPos(-950, 65, -2015);
	public static final BlockPos SURPASSING_SERPENT_POS = new BlockPos(-1031, 33, -1914);
	/**
	 * In-memory only, keyed by owner UUID. Entries are created on the first update and removed
	 * when hidden.
	 */
	private static final Map<UUID, SeveringBossBars> SEVERING_BOSS_BARS = new HashMap<>();
	/**
	 * Static, so reconciliation of saved active attempts runs once per server runtime, on the
	 * first tick.
	 */
	private static boolean SURPASSING_SERPENT_RUNTIME_RECONCILED;

	@Nullable
	private static ShinobiNpcEntity.CustomEntity createPrivateSeveringNpc(ServerWorld world,
			String templateId, int level, ServerPlayerEntity owner, BlockPos pos) {
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) ShinobiNpcEntity.entity
				.func_200721_a(world);
		if (npc == null) return null;
		npc.configure(template, level, owner, "clan_mission_severing_bonds");
		// Placement can fail, and the NPC is then never added to the world.
		if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, pos, true, false)) return null;
		// Yaw, body and head are set alike so the NPC faces east (-90) on spawn.
		npc.field_70177_z = -90.0F;
		npc.field_70761_aq = -90.0F;
		npc.field_70759_as = -90.0F;
		return world.func_217376_c(npc) ? npc : null;
	}

	private static void configureSeveringCore(ShinobiNpcEntity.CustomEntity actor, UUID attemptId,
			String role, String teamId, BlockPos home) {
		actor.setMissionContext(attemptId, "iceeramen:sasuke_severing_bonds", role, teamId);
		// Home is saved on the entity so severingHome can recover it from the entity alone.
		actor.getPersistentData().func_74768_a("iceeramen_severing_home_x", home.func_177958_n());
		actor.getPersistentData().func_74768_a("iceeramen_severing_home_y", home.func_177956_o());
		actor.getPersistentData().func_74768_a("iceeramen_severing_home_z", home.func_177952_p());
		// Keeps the actor from despawning or picking up items, and it never drops its main-hand
		// item.
		actor.func_110163_bv();
		actor.func_98053_h(false);
		actor.func_184642_a(EquipmentSlotType.MAINHAND, 0F);
		actor.field_70177_z = -90F;
		actor.field_70761_aq = -90F;
		actor.field_70759_as = -90F;
	}

	@Nullable
	private static BlockPos resolveSeveringSpawnPosition(ServerWorld world, BlockPos authored) {
		if (world == null || authored == null || !world.isAreaLoaded(authored, 0)) return null;
		if (isSafeStandingPosition(world, authored)) return authored;
		// Search bound is the larger gap to the bottom or to the height limit. With y = 65 and a
		// limit of 256 it is max(65, 191) = 191 steps. Candidates stay within 1 <= y < limit - 1.
		int maxOffset = Math.max(authored.func_177956_o(),
				world.func_217301_I() - authored.func_177956_o());
		// Search alternately below and above the authored position for a safe spot.
		for (int offset = 1; offset <= maxOffset; ++offset) {
			int downY = authored.func_177956_o() - offset;
			if (downY >= 1) {
				BlockPos down = new BlockPos(authored.func_177958_n(), downY, authored.func_177952_p());
				if (isSafeStandingPosition(world, down)) return down;
			}
			int upY = authored.func_177956_o() + offset;
			if (upY < world.func_217301_I() - 1) {
				BlockPos up = new BlockPos(authored.func_177958_n(), upY, authored.func_177952_p());
				if (isSafeStandingPosition(world, up)) return up;
			}
		}
		return null;
	}

	private static BlockPos severingHome(ShinobiNpcEntity.CustomEntity actor, BlockPos fallback) {
		CompoundNBT data = actor.getPersistentData();
		// Type 99 matches any numeric NBT tag. All three home coordinates must be present or the
		// fallback is used.
		if (data.func_150297_b("iceeramen_severing_home_x", 99)
				&& data.func_150297_b("iceeramen_severing_home_y", 99)
				&& data.func_150297_b("iceeramen_severing_home_z", 99))
			return new BlockPos(data.func_74762_e("iceeramen_severing_home_x"),
					data.func_74762_e("iceeramen_severing_home_y"),
					data.func_74762_e("iceeramen_severing_home_z"));
		return fallback;
	}

	private static boolean isWithinSeveringStartRange(Entity entity) {
		if (entity == null) return false;
		// Horizontal check is from the block centre, radius 20 (400 = 20 squared). The vertical
		// tolerance of 96 is measured from the block's y, not its centre.
		double dx = entity.func_226277_ct_() - (SEVERING_BONDS_POS.func_177958_n() + 0.5);
		double dz = entity.func_226281_cx_() - (SEVERING_BONDS_POS.func_177952_p() + 0.5);
		double dy = Math.abs(entity.func_226278_cu_() - SEVERING_BONDS_POS.func_177956_o());
		return dx * dx + dz * dz <= 400D && dy <= 96D;
	}

	private static void interruptSeveringBondsAttempt(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.SeveringBondsAttempt attempt = data
				.getSeveringBondsAttempt(player.func_110124_au());
		if (attempt == null || !attempt.isActive()) return;
		resetSeveringBondsAttempt(overworld, data, attempt,
				severingRetryTickForInterruption(attempt, overworld.func_82737_E()), player, false);
	}

	/**
	 * Retry tick for an interrupted attempt: 0 when the roll is unresolved, so the caller deletes
	 * the attempt; otherwise the stored retry tick, or now + 2400 (two minutes at 20 ticks per
	 * second) when none is set.
	 */
	static long severingRetryTickForInterruption(@Nullable ClanMissionWorldData.SeveringBondsAttempt attempt,
			long now) {
		if (attempt == null || !attempt.isRollResolved()) return 0L;
		return attempt.getRetryTick() > 0L ? attempt.getRetryTick() : now + 2400L;
	}

	private static void resetSeveringBondsAttempt(ServerPlayerEntity player, boolean retry) {
		if (player == null || player.func_184102_h() == null) return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.SeveringBondsAttempt attempt = data
				.getSeveringBondsAttempt(player.func_110124_au());
		if (attempt == null) {
			hideSeveringBossBars(player.func_110124_au());
			return;
		}
		// A retry request on an inactive attempt only hides the bars, leaving any stored retry
		// state intact.
		if (retry && !attempt.isActive()) {
			hideSeveringBossBars(player.func_110124_au());
			return;
		}
		// Retry schedules now + 2400 ticks. Otherwise 0, which deletes the attempt.
		long retryTick = retry ? overworld.func_82737_E() + 2400L : 0L;
		resetSeveringBondsAttempt(overworld, data, attempt, retryTick, player, retry);
	}

	/**
	 * Teardown order: tracked ids first, then an area sweep for any owner-matched actor the ids
	 * missed, then boss bars, then the saved record. A positive retryTick keeps the attempt with
	 * cleared runtime; 0 deletes it.
	 */
	private static void resetSeveringBondsAttempt(ServerWorld world, ClanMissionWorldData data,
			ClanMissionWorldData.SeveringBondsAttempt attempt, long retryTick,
			@Nullable ServerPlayerEntity owner, boolean sendReset) {
		removeLoadedEntity(world.func_73046_m(), attempt.getNarutoId());
		removeLoadedEntity(world.func_73046_m(), attempt.getSakuraId());
		removeLoadedEntity(world.func_73046_m(), attempt.getSaiId());
		for (UUID id : attempt.getCloneIds())
			removeSeveringCloneEntity(world.func_73046_m(), id, owner);
		removeSeveringSaiJutsuEntities(world.func_73046_m(), attempt);
		// Sweep runs only when the arena is loaded. It covers 128 blocks horizontally and 64
		// vertically around it.
		if (world.isAreaLoaded(SEVERING_BONDS_POS, 1)) {
			AxisAlignedBB bounds = new AxisAlignedBB(SEVERING_BONDS_POS).func_72314_b(128D, 64D,
					128D);
			for (ShinobiNpcEntity.CustomEntity actor : world
					.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, npc -> isSeveringBondsActor(npc)
							&& attempt.getOwnerId().equals(npc.getOwnerUUID())))
				actor.func_70106_y();
		}
		hideSeveringBossBars(attempt.getOwnerId());
		if (retryTick > 0L) {
			attempt.clearRuntime(retryTick);
			data.markSeveringBondsDirty();
		} else {
			data.removeSeveringBondsAttempt(attempt.getOwnerId());
		}
		if (sendReset && owner != null) sendSeveringResetSnapshot(owner);
	}

	private static void removeLoadedEntity(MinecraftServer server, @Nullable UUID actorId) {
		if (server == null || actorId == null) return;
		Entity entity = findLoadedEntity(server, actorId);
		if (entity != null) entity.func_70106_y();
	}

	private static void removeSeveringCloneEntity(MinecraftServer server, @Nullable UUID actorId,
			@Nullable ServerPlayerEntity owner) {
		if (server == null || actorId == null) return;
		Entity entity = findLoadedEntity(server, actorId);
		if (entity instanceof ShinobiNpcEntity.CustomEntity
				&& entity.field_70170_p instanceof ServerWorld)
			SeveringBondsCoordinator.poofClone((ServerWorld) entity.field_70170_p, owner,
					(ShinobiNpcEntity.CustomEntity) entity);
		if (entity != null) entity.func_70106_y();
	}

	private static void removeSeveringSaiJutsuEntities(MinecraftServer server,
			ClanMissionWorldData.SeveringBondsAttempt attempt) {
		if (server == null || attempt == null) return;
		// Iterates a copy because ids are removed while looping. Ids are dropped even when the
		// entity is not loaded.
		for (UUID entityId : new ArrayList<>(attempt.getSaiJutsuEntityIds())) {
			Entity entity = findLoadedEntity(server, entityId);
			if (entity != null) entity.func_70106_y();
			attempt.removeSaiJutsuEntityId(entityId);
		}
	}

	private static void pruneSeveringSaiJutsuEntities(ServerWorld world,
			ClanMissionWorldData data, ClanMissionWorldData.SeveringBondsAttempt attempt) {
		boolean changed = false;
		// Forgets ids whose entity is gone or dead and removes entities no longer current. Data is
		// marked dirty only when something changed.
		for (UUID entityId : new ArrayList<>(attempt.getSaiJutsuEntityIds())) {
			Entity entity = world.func_217461_a(entityId);
			if (entity == null || entity.field_70128_L) {
				attempt.removeSaiJutsuEntityId(entityId);
				changed = true;
				continue;
			}
			if (!isCurrentSeveringSaiJutsuEntity(entity)) {
				entity.func_70106_y();
				attempt.removeSaiJutsuEntityId(entityId);
				changed = true;
			}
		}
		if (changed) data.markSeveringBondsDirty();
	}

	private static void sendSeveringProgress(ServerPlayerEntity player, int progress) {
		if (player == null) return;
		CompoundNBT root = playerRoot(player);
		// The revision is bumped and saved before sending so the update carries the new value.
		long revision = bumpRevision(root);
		savePlayerRoot(player, root);
		CompoundNBT update = new CompoundNBT();
		update.func_74778_a("id", "iceeramen:sasuke_severing_bonds");
		// Progress is clamped to 0..3 against a fixed target of 3.
		update.func_74768_a("progress", MathHelper.func_76125_a(progress, 0, 3));
		update.func_74768_a("target", 3);
		update.func_74778_a("progress_text",
				MathHelper.func_76125_a(progress, 0, 3) + " / " + 3);
		update.func_74778_a("status", "ACTIVE");
		appendRetryMetadata(player, "iceeramen:sasuke_severing_bonds", update);
		update.func_74772_a("progress_revision", revision);
		ClanMissionNetwork.sendProgress(player, update);
		requestSnapshot(player, "Severing Bonds progress");
	}

	private static void sendSeveringResetSnapshot(ServerPlayerEntity player) {
		if (player == null) return;
		CompoundNBT root = playerRoot(player);
		bumpRevision(root);
		savePlayerRoot(player, root);
		ClanMissionNetwork.sendProgress(player, createSnapshot(player));
		requestSnapshot(player, "Severing Bonds reset");
	}

	private static void updateSeveringBossBars(ServerPlayerEntity owner,
			ClanMissionWorldData.SeveringBondsAttempt attempt,
			@Nullable ShinobiNpcEntity.CustomEntity naruto,
			@Nullable ShinobiNpcEntity.CustomEntity sakura,
			@Nullable ShinobiNpcEntity.CustomEntity sai) {
		if (owner == null || attempt == null || !attempt.isActive()) {
			return;
		}
		SeveringBossBars bars = SEVERING_BOSS_BARS.get(owner.func_110124_au());
		if (bars == null) {
			bars = new SeveringBossBars(owner);
			SEVERING_BOSS_BARS.put(owner.func_110124_au(), bars);
		}
		bars.update(naruto, sakura, sai);
	}

	private static void hideSeveringBossBars(UUID ownerId) {
		SeveringBossBars bars = SEVERING_BOSS_BARS.remove(ownerId);
		if (bars != null) bars.hide();
	}

	private static void tickSurpassingSerpent(ServerWorld world, ClanMissionWorldData data) {
		long now = world.func_82737_E();
		// Once per runtime: settle attempts that were still marked active from before.
		if (!SURPASSING_SERPENT_RUNTIME_RECONCILED) {
			SURPASSING_SERPENT_RUNTIME_RECONCILED = true;
			// Copied because resetting an attempt can remove it from the live collection.
			for (ClanMissionWorldData.SurpassingSerpentAttempt attempt : new ArrayList<>(data.getSurpassingSerpentAttempts())) {
				if (!attempt.isActive()) continue;
				ServerPlayerEntity owner = world.func_73046_m().func_184103_al()
						.func_177451_a(attempt.getOwnerId());
				if (attempt.isRollResolved() && attempt.didRollSucceed()) {
					removeLoadedEntity(world.func_73046_m(), attempt.getActorId());
					attempt.setActorId(null);
					data.markSurpassingSerpentDirty();
					if (owner != null) reconcileSurpassingSerpentRoll(owner);
				} else if (isSurpassingSerpentDialogueAttempt(attempt)) {
					recoverSurpassingSerpentDialogueAttempt(world, data, attempt, owner,
							owner != null);
				} else {
					resetSurpassingSerpentAttempt(world, data, attempt,
							surpassingSerpentRetryTickForInterruption(attempt, now), owner, owner != null);
				}
			}
		}
		// Stale-actor sweep runs once a second (every 20 ticks) and only while the arena is
		// loaded.
		if (now % 20L == 0L && world.isAreaLoaded(SURPASSING_SERPENT_POS, 1))
			cleanupStaleSurpassingSerpentActors(world, data);
		for (ClanMissionWorldData.SurpassingSerpentAttempt attempt : new ArrayList<>(data.getSurpassingSerpentAttempts())) {
			if (!attempt.isActive() || (attempt.isRollResolved() && attempt.didRollSucceed()))
				continue;
			ServerPlayerEntity owner = world.func_73046_m().func_184103_al()
					.func_177451_a(attempt.getOwnerId());
			// An attempt survives only while its owner is online in this world, alive, not
			// spectating, tracking the mission and within 96 blocks of the arena.
			boolean valid = owner != null && owner.field_70170_p == world && owner.func_70089_S()
					&& !owner.func_175149_v() && isActiveTracked(owner,
					"iceeramen:sasuke_surpassing_the_serpent")
					&& squaredDistance(owner, SURPASSING_SERPENT_POS) <= 96D * 96D;
			if (!valid) {
				if (isSurpassingSerpentDialogueAttempt(attempt)) {
					recoverSurpassingSerpentDialogueAttempt(world, data, attempt, owner,
							owner != null);
				} else {
					resetSurpassingSerpentAttempt(world, data, attempt,
							surpassingSerpentRetryTickForInterruption(attempt, now), owner, owner != null);
				}
				continue;
			}
			// A missing or mismatched actor is handled like an invalid owner, but with the owner
			// known to be present.
			ShinobiNpcEntity.CustomEntity actor = loadedSurpassingSerpentActor(world, attempt);
			if (actor == null) {
				if (isSurpassingSerpentDialogueAttempt(attempt)) {
					recoverSurpassingSerpentDialogueAttempt(world, data, attempt, owner, true);
				} else {
					resetSurpassingSerpentAttempt(world, data, attempt,
							surpassingSerpentRetryTickForInterruption(attempt, now), owner, true);
				}
				continue;
			}
			leashSurpassingSerpentActor(actor, attempt);
			// Phase 0 holds the actor invulnerable, targetless and motionless with no boss bar
			// shown.
			if (attempt.getPhase() == 0) {
				actor.func_184224_h(true);
				actor.func_70624_b(null);
				actor.func_70661_as().func_75499_g();
				actor.func_213317_d(Vector3d.field_186680_a);
				hideSurpassingSerpentBossBar(owner.func_110124_au());
				continue;
			}
			// While transitioning the actor is held invulnerable and still. The coordinator may
			// advance the phase, and the phase-two progress goes out once, only on the tick the
			// phase first crosses to 2 with the transition finished.
			if (attempt.isTransitioning()) {
				actor.func_184224_h(true);
				actor.func_70624_b(null);
				actor.func_70661_as().func_75499_g();
				actor.func_213317_d(Vector3d.field_186680_a);
				int previousPhase = attempt.getPhase();
				SurpassingSerpentCoordinator.tick(world, owner, data, attempt, actor);
				updateSurpassingSerpentBossBar(owner, actor, attempt);
				if (previousPhase < 2 && attempt.getPhase() >= 2
						&& !attempt.isTransitioning()) {
					actor.func_184224_h(false);
					sendSurpassingSerpentProgress(owner, 1, "phase_two");
				}
				continue;
			}
			actor.func_184224_h(false);
			updateSurpassingSerpentBossBar(owner, actor, attempt);
			// When the mirror assault handles the tick, the coordinator is skipped for it.
			if (tickClanMissionMirrorAssault(owner, actor)) continue;
			SurpassingSerpentCoordinator.tick(world, owner, data, attempt, actor);
		}
		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al()
				.func_181057_v()) {
			if (player.field_70170_p != world || !player.func_70089_S() || player.func_175149_v()
					|| !isActiveTracked(player, "iceeramen:sasuke_surpassing_the_serpent"))
				continue;
			reconcileSurpassingSerpentRoll(player);
			ClanMissionWorldData.SurpassingSerpentAttempt attempt = data
					.getSurpassingSerpentAttempt(player.func_110124_au());
			if (attempt != null && attempt.isActive()) continue;
			long retryTick = attempt == null ? 0L : attempt.getRetryTick();
			// A retryTick of 0 never blocks, since world time is not negative.
			if (now < retryTick) {
				setSurpassingSerpentStage(player, "retry", false);
				continue;
			}
			// An expired retry flips the stage from "retry" to "confront" only if the player was
			// still shown "retry", then clears the retry so a new attempt can spawn below.
			if (attempt != null && retryTick > 0L && now >= retryTick) {
				boolean publishTransition = "retry".equals(surpassingSerpentStage(player));
				if (publishTransition) setSurpassingSerpentStage(player, "confront", true);
				if (attempt.consumeExpiredRetry(now)) data.markSurpassingSerpentDirty();
			}
			if (!isWithinSurpassingSerpentStartRange(player)) continue;
			spawnSurpassingSerpentAttempt(world, data, player);
		}
	}

	private static void cleanupStaleSurpassingSerpentActors(ServerWorld world,
			ClanMissionWorldData data) {
		AxisAlignedBB bounds = new AxisAlignedBB(SURPASSING_SERPENT_POS)
				.func_72314_b(128D, 64D, 128D);
		for (ShinobiNpcEntity.CustomEntity actor : world.func_175647_a(
				ShinobiNpcEntity.CustomEntity.class, bounds,
				ClanMissionSystem::isSurpassingSerpentOrochimaru)) {
			UUID ownerId = actor.getOwnerUUID();
			ClanMissionWorldData.SurpassingSerpentAttempt attempt = data
					.getSurpassingSerpentAttempt(ownerId);
			// An Orochimaru actor is kept only if it is the exact actor of its owner's active
			// attempt. Orphans from earlier attempts are removed.
			boolean current = attempt != null && attempt.isActive()
					&& attempt.getAttemptId() != null
					&& actor.belongsToMission(attempt.getAttemptId())
					&& actor.func_110124_au().equals(attempt.getActorId());
			if (!current) actor.func_70106_y();
		}
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity loadedSurpassingSerpentActor(ServerWorld world,
			ClanMissionWorldData.SurpassingSerpentAttempt attempt) {
		if (world == null || attempt == null || attempt.getActorId() == null
				|| attempt.getAttemptId() == null) return null;
		Entity entity = world.func_217461_a(attempt.getActorId());
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) return null;
		ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) entity;
		return actor.func_70089_S() && isSurpassingSerpentOrochimaru(actor)
				&& attempt.getOwnerId().equals(actor.getOwnerUUID())
				&& actor.belongsToMission(attempt.getAttemptId()) ? actor : null;
	}

	private static void leashSurpassingSerpentActor(ShinobiNpcEntity.CustomEntity actor,
			ClanMissionWorldData.SurpassingSerpentAttempt attempt) {
		if (actor == null || attempt == null || !attempt.hasResolvedHome()) return;
		BlockPos home = new BlockPos(attempt.getHomeX(), attempt.getHomeY(), attempt.getHomeZ());
		// Actors within 64 blocks of home, or rooted by a jutsu, are left alone. Otherwise they
		// are stopped and moved to the home block centre.
		if (squaredDistance(actor, home) <= 64D * 64D || CombatControlStatusSystem.isMovementRooted(actor))
			return;
		actor.func_70661_as().func_75499_g();
		actor.func_213317_d(Vector3d.field_186680_a);
		actor.func_70634_a(home.func_177958_n() + 0.5D, home.func_177956_o(),
				home.func_177952_p() + 0.5D);
	}
}
