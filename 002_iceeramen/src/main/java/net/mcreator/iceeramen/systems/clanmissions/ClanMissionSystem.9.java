package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

public final class ClanMissionSystem {
	public static final BlockPos ITACHI_ANBU_POS = new BlockPos(-1381, 47, -310);
	public static final BlockPos ITACHI_SHISUI_REPORT_POS = new BlockPos(-1380, 32, -822);
	public static final BlockPos ITACHI_SHISUI_CLIFF_POS = new BlockPos(-1546, 79, -371);
	private static final ResourceLocation ITACHI_KATANA_ID = new ResourceLocation("iceeramen", "itachi_katana");
	/**
	 * Static, so the reset below runs once per class load on the first tick, not once per world.
	 * Every attempt still marked active from saved data is reset before normal ticking.
	 */
	private static boolean ITACHI_ANBU_RUNTIME_RECONCILED = false;
	private static void tickItachiAnbu(ServerWorld world, ClanMissionWorldData data) {
		long now = world.func_82737_E();
		if (!ITACHI_ANBU_RUNTIME_RECONCILED) {
			ITACHI_ANBU_RUNTIME_RECONCILED = true;
			for (ClanMissionWorldData.ItachiAnbuAttempt attempt : data.getItachiAnbuAttempts()) {
				if (!attempt.isActive())
					continue;
				ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(attempt.getOwnerId());
				resetItachiAnbuAttempt(world, data, attempt, itachiAnbuRetryTickForInterruption(attempt, now), owner,
						false);
			}
		}
		// Iterates a copy so that attempts added or removed by resets or coordinator ticks inside
		// the loop do not disturb the iteration.
		for (ClanMissionWorldData.ItachiAnbuAttempt attempt : new ArrayList<>(data.getItachiAnbuAttempts())) {
			if (!attempt.isActive())
				continue;
			ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(attempt.getOwnerId());
			// An owner who is offline has the attempt reset without passing the player, and with
			// the final flag false.
			if (owner == null) {
				resetItachiAnbuAttempt(world, data, attempt, itachiAnbuRetryTickForInterruption(attempt, now), null,
						false);
				continue;
			}
			// 9216 is 96 squared, so the owner must stay within 96 blocks of the anchor while on
			// the root_ambush stage.
			boolean valid = owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
					&& isActiveTracked(owner, "iceeramen:itachi_shackling_stakes_mission")
					&& isActiveAtStage(owner, "iceeramen:itachi_shackling_stakes_mission", "root_ambush")
					&& squaredDistance(owner, ITACHI_ANBU_POS) <= 9216.0D;
			if (!valid) {
				resetItachiAnbuAttempt(world, data, attempt, itachiAnbuRetryTickForInterruption(attempt, now), owner,
						true);
				continue;
			}
			ShinobiNpcEntity.CustomEntity blade = loadedItachiAnbuActor(world, attempt, attempt.getBladeId());
			ShinobiNpcEntity.CustomEntity flanker = loadedItachiAnbuActor(world, attempt, attempt.getFlankerId());
			ShinobiNpcEntity.CustomEntity support = loadedItachiAnbuActor(world, attempt, attempt.getSupportId());
			// Dead-mask bits are 1 for blade, 2 for flanker and 4 for support. An actor that
			// cannot be found and whose bit is unset was not recorded as dead, so the attempt is
			// reset. Each && pair binds before the ||.
			if ((attempt.getDeadMask() & 1) == 0 && blade == null || (attempt.getDeadMask() & 2) == 0 && flanker == null
					|| (attempt.getDeadMask() & 4) == 0 && support == null) {
				resetItachiAnbuAttempt(world, data, attempt, itachiAnbuRetryTickForInterruption(attempt, now), owner,
						true);
				continue;
			}
			// Dead actors are null here, and tooFarFromAnchor never flags null, so only living
			// actors more than 64 blocks away force a reset.
			if (tooFarFromAnchor(blade, ITACHI_ANBU_POS, 64) || tooFarFromAnchor(flanker, ITACHI_ANBU_POS, 64)
					|| tooFarFromAnchor(support, ITACHI_ANBU_POS, 64)) {
				resetItachiAnbuAttempt(world, data, attempt, itachiAnbuRetryTickForInterruption(attempt, now), owner,
						true);
				continue;
			}
			// The coordinator only ticks when the mirror assault does not handle this tick.
			if (!tickClanMissionMirrorAssault(owner, blade, flanker, support))
				ItachiAnbuAmbushCoordinator.tick(world, owner, data, attempt, blade, flanker, support);
		}
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (!player.func_70089_S() || player.func_175149_v()
					|| !isActiveTracked(player, "iceeramen:itachi_shackling_stakes_mission")
					|| !isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "root_ambush"))
				continue;
			ClanMissionWorldData.ItachiAnbuAttempt attempt = data.getItachiAnbuAttempt(player.func_110124_au());
			boolean arrived = isWithinItachiAnbuArrivalRange(player);
			// An arrival latch is only set when no attempt is active and no successful roll is
			// recorded.
			if (arrived && (attempt == null || !attempt.isActive())
					&& (attempt == null || !attempt.isRollResolved() || !attempt.didRollSucceed())) {
				if (attempt == null)
					attempt = data.getOrCreateItachiAnbuAttempt(player.func_110124_au());
				// The latch is set only while none is pending, so standing in range does not keep
				// pushing the 100-tick window forward.
				if (!isItachiAnbuArrivalPending(attempt, now) && attempt.latchArrivalUntil(now + 100L))
					data.markItachiAnbuDirty();
			}
			if (attempt == null)
				continue;
			// A successful roll never respawns the ambush. It only clears the latch and
			// reconciles.
			if (attempt.isRollResolved() && attempt.didRollSucceed()) {
				if (attempt.clearArrivalLatch())
					data.markItachiAnbuDirty();
				reconcileItachiAnbuRoll(player);
				continue;
			}
			if (attempt.isActive())
				continue;
			// An expired latch, or leaving the 96-block radius, clears the latch, so the player
			// must arrive again.
			if (!isItachiAnbuArrivalPending(attempt, now)) {
				if (attempt.clearArrivalLatch())
					data.markItachiAnbuDirty();
				continue;
			}
			if (squaredDistance(player, ITACHI_ANBU_POS) > 9216.0D) {
				if (attempt.clearArrivalLatch())
					data.markItachiAnbuDirty();
				continue;
			}
			if (!shouldStartItachiAnbuAttempt(attempt, now))
				continue;
			spawnItachiAnbuAttempt(world, data, player, attempt);
		}
	}

	private static void spawnItachiAnbuAttempt(ServerWorld world, ClanMissionWorldData data,
			ServerPlayerEntity owner, ClanMissionWorldData.ItachiAnbuAttempt attempt) {
		if (!world.isAreaLoaded(ITACHI_ANBU_POS, 2))
			return;
		BlockPos[] positions = resolveItachiAnbuSpawnPositions(world);
		if (positions == null)
			return;
		// Owner level plus 4, clamped to 70..100. Level 50 gives 70, 80 gives 84, and 98 gives
		// 100.
		int level = Math.min(100, Math.max(70, ProgressionSystem.getLevel(owner) + 4));
		UUID attemptId = UUID.randomUUID();
		// The order here sets spawn position, role name and actor ID slot: blade, flanker,
		// support.
		String[] templates = {"itachi_anbu_blade_leader", "itachi_anbu_flanker", "itachi_anbu_ranged_support"};
		// Saved before begin() overwrites them, so a failed world add can restore both.
		long previousRetryTick = attempt.getRetryTick();
		long previousArrivalPendingUntilTick = attempt.getArrivalPendingUntilTick();
		List<ShinobiNpcEntity.CustomEntity> actors = new ArrayList<>();
		for (int index = 0; index < templates.length; index++) {
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templates[index]);
			ShinobiNpcEntity.CustomEntity actor = ShinobiNpcEntity.createForTemplate(world, templates[index]);
			actor.func_70012_b(positions[index].func_177958_n() + 0.5D, positions[index].func_177956_o(),
					positions[index].func_177952_p() + 0.5D, 180.0F, 0.0F);
			actor.configure(template, level, owner, "clan_mission_itachi_anbu_ambush");
			actor.setMissionContext(attemptId, "iceeramen:itachi_shackling_stakes_mission", itachiAnbuRoleName(index),
					"iceeramen:itachi_shackling_stakes_mission:" + owner.func_110124_au() + ":" + attemptId);
			actor.func_110163_bv();
			actor.func_98053_h(false);
			actor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
			actor.setEncounterTeamId(owner.func_110124_au() + ":" + attemptId);
			Item sword = ForgeRegistries.ITEMS.getValue(ITACHI_KATANA_ID);
			// Thrown before any actor is added to the world.
			if (sword == null)
				throw new IllegalStateException(
						"Itachi ANBU ambush requires registered item " + ITACHI_KATANA_ID + ".");
			actor.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(sword));
			setActorYaw(actor, 180.0F);
			// All or nothing: one blocked spawn drops the actors staged so far. The attempt is
			// left untouched, so it can retry while the latch is pending.
			if (!hasNoBlockCollision(world, actor)) {
				for (ShinobiNpcEntity.CustomEntity staged : actors)
					staged.func_70106_y();
				return;
			}
			actors.add(actor);
		}
		// The attempt is begun and marked dirty before any actor enters the world. If an add fails
		// below, every actor is removed and the attempt is reset.
		attempt.begin(attemptId, level, world.func_82737_E(), world.field_73012_v.nextInt());
		attempt.setActorIds(actors.get(0).func_110124_au(), actors.get(1).func_110124_au(),
				actors.get(2).func_110124_au());
		data.markItachiAnbuDirty();
		List<ShinobiNpcEntity.CustomEntity> added = new ArrayList<>();
		for (ShinobiNpcEntity.CustomEntity actor : actors) {
			if (!world.func_217376_c(actor)) {
				for (ShinobiNpcEntity.CustomEntity spawned : added)
					spawned.func_70106_y();
				for (ShinobiNpcEntity.CustomEntity staged : actors) {
					if (!added.contains(staged))
						staged.func_70106_y();
				}
				// Keeps an earlier retry tick when one existed, rather than computing a new
				// interruption delay.
				resetItachiAnbuAttempt(world, data, attempt,
						previousRetryTick > 0L ? previousRetryTick
								: itachiAnbuRetryTickForInterruption(attempt, world.func_82737_E()),
						owner, false);
				// The old arrival window is restored only if it has not yet passed, so the player
				// need not re-arrive.
				if (previousArrivalPendingUntilTick >= world.func_82737_E()
						&& attempt.latchArrivalUntil(previousArrivalPendingUntilTick))
					data.markItachiAnbuDirty();
				return;
			}
			added.add(actor);
		}
		sendItachiAnbuSnapshot(owner, "Itachi ANBU ambush ready");
	}

	@Nullable
	private static BlockPos[] resolveItachiAnbuSpawnPositions(ServerWorld world) {
		// Blade 4 blocks toward -Z, flanker at +4 X and +3 Z, support at -4 X and +3 Z.
		BlockPos[] authored = {ITACHI_ANBU_POS.func_177982_a(0, 0, -4), ITACHI_ANBU_POS.func_177982_a(4, 0, 3),
				ITACHI_ANBU_POS.func_177982_a(-4, 0, 3)};
		BlockPos[] positions = new BlockPos[authored.length];
		for (int index = 0; index < authored.length; index++) {
			positions[index] = resolveItachiAnbuSpawnY(world, authored[index]);
			// One unresolvable position aborts the whole spawn.
			if (positions[index] == null)
				return null;
		}
		return positions;
	}

	@Nullable
	private static BlockPos resolveItachiAnbuSpawnY(ServerWorld world, BlockPos authored) {
		// Returns null instead of probing blocks in unloaded chunks.
		if (world == null || authored == null || !world.isAreaLoaded(authored, 0))
			return null;
		// Seventeen candidates covering offsets -8..+8. At equal distance the higher offset is
		// tried first.
		for (int dy = 0; dy <= 16; dy++) {
			// Alternates above and below the authored height: 0, +1, -1, +2, -2, ...
			int offset = dy == 0 ? 0 : ((dy + 1) / 2) * (dy % 2 == 1 ? 1 : -1);
			BlockPos candidate = authored.func_177982_a(0, offset, 0);
			if (isSafeStandingPosition(world, candidate))
				return candidate;
		}
		return null;
	}

	private static String itachiAnbuRoleName(int index) {
		// Any index other than 0 or 1 maps to ranged_support.
		return index == 0 ? "blade_leader" : index == 1 ? "flanker" : "ranged_support";
	}

	private static boolean tooFarFromAnchor(@Nullable Entity actor, BlockPos anchor, int radius) {
		// Compares squared distances. A radius of 64 gives 4096.
		return actor != null && squaredDistance(actor, anchor) > (double) radius * radius;
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity loadedItachiAnbuActor(ServerWorld world,
			ClanMissionWorldData.ItachiAnbuAttempt attempt, @Nullable UUID actorId) {
		if (actorId == null)
			return null;
		Entity entity = world.func_217461_a(actorId);
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
			return null;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		// Only a living actor of the current attempt, owned by the attempt owner, counts. Actors
		// left from earlier attempts return null.
		return npc.func_70089_S() && npc.getOwnerUUID() != null && npc.getOwnerUUID().equals(attempt.getOwnerId())
				&& attempt.getAttemptId() != null && npc.belongsToMission(attempt.getAttemptId()) && isItachiAnbuActor(npc)
				? npc : null;
	}

	private static void tickItachiShisui(ServerWorld world, ClanMissionWorldData data) {
		for (ClanMissionWorldData.ItachiShisuiAttempt attempt : new ArrayList<>(data.getItachiShisuiAttempts())) {
			if (!attempt.isActive())
				continue;
			ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(attempt.getOwnerId());
			// Unlike the ANBU attempts, an offline owner leaves the attempt untouched.
			if (owner == null)
				continue;
			BlockPos anchor = attempt.getRole() == 1 ? ITACHI_SHISUI_REPORT_POS : ITACHI_SHISUI_CLIFF_POS;
			String missionId = attempt.getRole() == 1 ? "iceeramen:itachi_shackling_stakes_mission"
					: "iceeramen:itachi_mangekyo_awakening";
			String stage = attempt.getRole() == 1 ? "shisui_report"
					: attempt.getPhase() == 1 ? "shisui_fall" : "shisui_cliff";
			// 1024 is 32 squared, so the owner must stay within 32 blocks of the role's anchor.
			boolean valid = owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
					&& isActiveTracked(owner, missionId) && isActiveAtStage(owner, missionId, stage)
					&& squaredDistance(owner, anchor) <= 1024.0D;
			ShinobiNpcEntity.CustomEntity actor = loadedItachiShisuiActor(world, attempt);
			if (!valid || actor == null) {
				resetItachiShisuiAttempt(world, data, attempt);
				continue;
			}
			if (attempt.getPhase() == 0) {
				// Re-applied every tick during phase 0 to keep the actor frozen in place: no AI,
				// no gravity, invulnerable, motion zeroed.
				actor.func_94061_f(true);
				actor.func_189654_d(true);
				actor.func_184224_h(true);
				actor.func_213317_d(Vector3d.field_186680_a);
				if (attempt.getRole() == 2) {
					setActorYaw(actor, 90.0F);
				} else {
					faceActorToward(actor, owner);
				}
			} else {
				tickItachiShisuiFall(world, data, owner, attempt, actor);
			}
		}
		for (ServerPlayerEntity owner : world.func_217369_A()) {
			if (!owner.func_70089_S() || owner.func_175149_v())
				continue;
			CompoundNBT root = playerRoot(owner);
			String roleStage;
			int role;
			BlockPos anchor;
			String missionId;
			// The report stage takes precedence when both missions qualify.
			if (isActiveTracked(owner, "iceeramen:itachi_shackling_stakes_mission")
					&& isActiveAtStage(owner, "iceeramen:itachi_shackling_stakes_mission", "shisui_report")) {
				roleStage = "shisui_report";
				role = 1;
				anchor = ITACHI_SHISUI_REPORT_POS;
				missionId = "iceeramen:itachi_shackling_stakes_mission";
			} else if (isActiveTracked(owner, "iceeramen:itachi_mangekyo_awakening") && (isActiveAtStage(owner,
					"iceeramen:itachi_mangekyo_awakening", "shisui_cliff")
					|| isActiveAtStage(owner, "iceeramen:itachi_mangekyo_awakening", "shisui_fall"))) {
				// Passes the actual stage through, so a player already on shisui_fall gets an
				// actor that starts falling at once.
				roleStage = mission(root, "iceeramen:itachi_mangekyo_awakening").func_74779_i("stage");
				role = 2;
				anchor = ITACHI_SHISUI_CLIFF_POS;
				missionId = "iceeramen:itachi_mangekyo_awakening";
			} else {
				continue;
			}
			// Creates an attempt record for every eligible player, even one still out of start
			// range.
			ClanMissionWorldData.ItachiShisuiAttempt attempt = data.getOrCreateItachiShisuiAttempt(owner.func_110124_au());
			if (attempt.isActive() || !isWithinStartRange(owner, anchor, 12))
				continue;
			spawnItachiShisuiActor(world, data, owner, attempt, role, anchor, missionId,
					"shisui_fall".equals(roleStage));
		}
	}

	private static void spawnItachiShisuiActor(ServerWorld world, ClanMissionWorldData data,
			ServerPlayerEntity owner, ClanMissionWorldData.ItachiShisuiAttempt attempt, int role, BlockPos position,
			String missionId, boolean startFallImmediately) {
		if (!world.isAreaLoaded(position, 1))
			return;
		UUID attemptId = UUID.randomUUID();
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get("itachi_shisui_contact");
		ShinobiNpcEntity.CustomEntity actor = ShinobiNpcEntity.createForTemplate(world, "itachi_shisui_contact");
		float yaw = role == 2 ? 90.0F : 180.0F;
		actor.func_70012_b(position.func_177958_n() + 0.5D, position.func_177956_o(), position.func_177952_p() + 0.5D,
				yaw, 0.0F);
		// Level is fixed at 70 whatever the player's level.
		actor.configure(template, 70, owner, "clan_mission_itachi_shisui");
		actor.setMissionContext(attemptId, missionId, role == 1 ? "report" : "cliff",
				missionId + ":" + owner.func_110124_au() + ":" + attemptId);
		actor.func_110163_bv();
		actor.func_98053_h(false);
		actor.func_94061_f(true);
		actor.func_189654_d(true);
		actor.func_184224_h(true);
		actor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
		actor.setEncounterTeamId(owner.func_110124_au() + ":" + attemptId);
		setActorYaw(actor, yaw);
		// Returns before begin(), so the attempt stays inactive and is retried on a later tick.
		if (!hasNoBlockCollision(world, actor))
			return;
		attempt.begin(attemptId, role, world.func_82737_E());
		attempt.setActorId(actor.func_110124_au());
		data.markItachiShisuiDirty();
		// Undoes the runtime state begun above when the world rejects the actor.
		if (!world.func_217376_c(actor)) {
			attempt.clearRuntime();
			data.markItachiShisuiDirty();
			return;
		}
		if (role == 1)
			faceActorToward(actor, owner);
		if (startFallImmediately) {
			startItachiShisuiFall(world, data, attempt, actor);
		} else if (role == 2) {
			openDialogue(owner, actor, "iceeramen:itachi_shisui_last_will_dialogue");
		}
	}

	private static void beginItachiShisuiFall(ServerPlayerEntity owner, UUID actorId) {
		// Requires the owner to be in its own server world. Only a role 2 attempt still in phase 0
		// can start falling.
		if (owner == null || actorId == null || owner.func_184102_h() == null || owner.field_70170_p != owner.func_71121_q())
			return;
		ClanMissionWorldData.ItachiShisuiAttempt attempt = currentItachiShisuiAttempt(owner, actorId);
		if (attempt == null || attempt.getRole() != 2 || attempt.getPhase() != 0)
			return;
		Entity entity = owner.func_71121_q().func_217461_a(actorId);
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
			return;
		startItachiShisuiFall(owner.func_71121_q(), ClanMissionWorldData.get(owner.func_71121_q()), attempt,
				(ShinobiNpcEntity.CustomEntity) entity);
	}

	private static void startItachiShisuiFall(ServerWorld world, ClanMissionWorldData data,
			ClanMissionWorldData.ItachiShisuiAttempt attempt, ShinobiNpcEntity.CustomEntity actor) {
		// The drop X is scanned from the cliff anchor, not from the actor's position.
		double targetX = scanItachiShisuiDropX(world, ITACHI_SHISUI_CLIFF_POS);
		attempt.beginFall(world.func_82737_E(), actor.func_226278_cu_(), targetX);
		data.markItachiShisuiDirty();
		actor.getPersistentData().func_74780_a("iceeramen_shisui_last_x", actor.func_226277_ct_());
		actor.getPersistentData().func_74780_a("iceeramen_shisui_last_y", actor.func_226278_cu_());
		// Gravity is restored for the fall, while the actor stays invulnerable.
		actor.func_189654_d(false);
		actor.func_184224_h(true);
		setActorYaw(actor, 90.0F);
		EpicFightNpcAnimationBridge.playStepBackward(actor);
	}

	/**
	 * Scans +X from 2 to 12 blocks for the first column whose 8 blocks below are loaded and have
	 * empty collision, and returns its block centre. From x -1546, a clear offset of 2 gives
	 * -1543.5. With no clear column the result is start + 12.5, giving -1533.5.
	 */
	static double scanItachiShisuiDropX(ServerWorld world, BlockPos start) {
		if (world == null || start == null)
			return start == null ? 0.0D : start.func_177958_n() + 12.5D;
		for (int offset = 2; offset <= 12; offset++) {
			BlockPos edge = start.func_177982_a(offset, 0, 0);
			boolean clear = true;
			for (int depth = 1; depth <= 8; depth++) {
				BlockPos below = edge.func_177979_c(depth);
				// An unloaded block counts as not clear.
				if (!world.isAreaLoaded(below, 0) || !world.func_180495_p(below).func_196952_d(world, below)
						.func_197766_b()) {
					clear = false;
					break;
				}
			}
			if (clear)
				return edge.func_177958_n() + 0.5D;
		}
		return start.func_177958_n() + 12.5D;
	}
}
