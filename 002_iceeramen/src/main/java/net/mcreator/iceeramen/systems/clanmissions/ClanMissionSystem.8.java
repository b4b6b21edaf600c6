package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class ClanMissionSystem {
	private static final double SHARED_CONTACT_HOME_RADIUS = 32d;
	public static final BlockPos ITACHI_FUGAKU_POS = new BlockPos(-1050, 52, -1003);
	public static final BlockPos ITACHI_HIRUZEN_POS = new BlockPos(-896, 55, -1068);
	private static final double SHARED_CONTACT_WAKE_RADIUS = 96d;
	private static final Map<UUID, DialogueSession> DIALOGUE_SESSIONS = new HashMap<UUID, DialogueSession>();

	private static final class DialogueSession {
		private final UUID playerId;
		private final UUID sourceId;
		private final String dimensionId;
		private final String dialogueId;
		private final long expiresAtTick;
		private int pageIndex;

		private DialogueSession(UUID playerId, UUID sourceId, String dimensionId, String dialogueId, long expiresAtTick) {
			this.playerId = playerId;
			this.sourceId = sourceId;
			this.dimensionId = dimensionId;
			this.dialogueId = dialogueId;
			this.expiresAtTick = expiresAtTick;
			pageIndex = 0;
		}
	}

	@Nullable
	private static BlockPos findNearbySafePosition(ServerWorld world, BlockPos preferred, BlockPos fallback) {
		// Up to 24 columns are tried, 9 heights each, so at most 216 positions are checked. The
		// first attempt is the preferred column itself; later ones pick a random column within 4
		// blocks on X and Z (nextInt(9) - 4 gives -4..4).
		for (int attempt = 0; attempt < 24; attempt++) {
			int dx = attempt == 0 ? 0 : world.field_73012_v.nextInt(9) - 4;
			int dz = attempt == 0 ? 0 : world.field_73012_v.nextInt(9) - 4;
			BlockPos column = preferred.func_177982_a(dx, 0, dz);
			for (int dy = 0; dy <= 8; dy++) {
				// Heights alternate outward, upward first: dy 0..8 gives offsets 0, +1, -1, +2,
				// -2, +3, -3, +4, -4.
				int offset = dy == 0 ? 0 : ((dy + 1) / 2) * (dy % 2 == 1 ? 1 : -1);
				BlockPos pos = column.func_177982_a(0, offset, 0);
				if (isSafeStandingPosition(world, pos))
					return pos;
			}
		}
		// Last resort: this accepts a position only if it is loaded and both the block and the one
		// above have no collision shape.
		if (world.isAreaLoaded(preferred, 0) && world.func_180495_p(preferred).func_196952_d(world, preferred).func_197766_b()
				&& world.func_180495_p(preferred.func_177984_a()).func_196952_d(world, preferred.func_177984_a()).func_197766_b())
			return preferred;
		if (world.isAreaLoaded(fallback, 0) && world.func_180495_p(fallback).func_196952_d(world, fallback).func_197766_b()
				&& world.func_180495_p(fallback.func_177984_a()).func_196952_d(world, fallback.func_177984_a()).func_197766_b())
			return fallback;
		return null;
	}

	public static void onWorldTick(ServerWorld world) {
		if (world == null)
			return;
		cleanupStaleItachiAnbuProjectiles(world);
		cleanupStaleItachiNightEffects(world);
		// The cleanup passes above run in every dimension; mission ticking below runs only in the
		// overworld.
		if (!World.field_234918_g_.equals(world.func_234923_W_()))
			return;
		for (ServerPlayerEntity online : world.func_73046_m().func_184103_al().func_181057_v())
			onPlayerTick(online);
		expireDialogueSessions(world.func_82737_E());
		ClanMissionWorldData data = ClanMissionWorldData.get(world);
		tickKakashi(world, data);
		tickSoundBaseOrochimaru(world, data);
		tickPrisonerPool(world, data);
		tickSeveringBonds(world, data);
		tickSurpassingSerpent(world, data);
		tickHuntForItachi(world, data);
		tickFatedBrothers(world, data);
		tickItachiSharedContacts(world, data);
		tickItachiAnbu(world, data);
		tickItachiShisui(world, data);
		tickItachiNight(world, data);
		cleanupStaleItachiPrivateActors(world, data);
	}

	private static void cleanupStaleItachiAnbuProjectiles(ServerWorld world) {
		// Runs once every 20 game ticks.
		if (world.func_82737_E() % 20L != 0L)
			return;
		List<Entity> stale = new ArrayList<Entity>();
		world.getEntities().forEach(nearby -> {
			if (isItachiAnbuProjectile(nearby) && getItachiAnbuPrivateViewer(nearby) == null)
				stale.add(nearby);
		});
		for (Entity entity : stale)
			entity.func_70106_y();
	}

	private static void cleanupStaleItachiNightEffects(ServerWorld world) {
		if (world.func_82737_E() % 20L != 0L)
			return;
		List<Entity> stale = new ArrayList<Entity>();
		world.getEntities().forEach(nearby -> {
			if (isItachiNightEffect(nearby) && getItachiNightPrivateViewer(nearby) == null)
				stale.add(nearby);
		});
		for (Entity entity : stale)
			entity.func_70106_y();

		// In the overworld, drop tracked effect ids whose entities are no longer loaded.
		ServerWorld overworld = world.func_73046_m().func_71218_a(World.field_234918_g_);
		// Night attempt data is read from the overworld, so this pass runs only when ticking the
		// overworld itself.
		if (overworld == null || world != overworld)
			return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		boolean dirty = false;
		for (ClanMissionWorldData.ItachiNightAttempt attempt : data.getItachiNightAttempts()) {
			for (UUID effectId : attempt.getActiveEffectIds()) {
				if (findLoadedEntity(world.func_73046_m(), effectId) == null) {
					attempt.removeActiveEffectId(effectId);
					dirty = true;
				}
			}
		}
		// The data is marked dirty only when an id was actually dropped.
		if (dirty)
			data.markItachiNightDirty();
	}

	/**
	 * An actor is kept only while its owner is online and it still matches that owner's current
	 * attempt. Anything else found on the 20-tick scan is removed.
	 */
	private static void cleanupStaleItachiPrivateActors(ServerWorld world, ClanMissionWorldData data) {
		if (world.func_82737_E() % 20L != 0L)
			return;
		List<ShinobiNpcEntity.CustomEntity> stale = new ArrayList<ShinobiNpcEntity.CustomEntity>();
		world.getEntities().forEach(entity -> {
			if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
				return;
			ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) entity;
			if (isItachiAnbuActor(actor)) {
				UUID ownerId = actor.getOwnerUUID();
				ClanMissionWorldData.ItachiAnbuAttempt attempt = ownerId == null ? null : data.getItachiAnbuAttempt(ownerId);
				ServerPlayerEntity owner = ownerId == null ? null : world.func_73046_m().func_184103_al().func_177451_a(ownerId);
				if (owner == null || !matchesItachiAnbuAttemptActor(attempt, actor))
					stale.add(actor);
			} else if (isItachiShisui(actor)) {
				UUID ownerId = actor.getOwnerUUID();
				ClanMissionWorldData.ItachiShisuiAttempt attempt = ownerId == null ? null : data.getItachiShisuiAttempt(ownerId);
				ServerPlayerEntity owner = ownerId == null ? null : world.func_73046_m().func_184103_al().func_177451_a(ownerId);
				if (owner == null || attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
						|| !actor.func_110124_au().equals(attempt.getActorId()) || !actor.belongsToMission(attempt.getAttemptId()))
					stale.add(actor);
			} else if (isItachiDanzo(actor)) {
				UUID ownerId = actor.getOwnerUUID();
				ServerPlayerEntity owner = ownerId == null ? null : world.func_73046_m().func_184103_al().func_177451_a(ownerId);
				if (owner == null || !isCurrentItachiDanzoActor(owner, actor)
						|| !isActiveAtStage(owner, "iceeramen:itachi_night_of_tragedy", "danzo_ultimatum"))
					stale.add(actor);
			} else if (isItachiNightActor(actor)) {
				UUID ownerId = actor.getOwnerUUID();
				ClanMissionWorldData.ItachiNightAttempt attempt = ownerId == null ? null : data.getItachiNightAttempt(ownerId);
				ServerPlayerEntity owner = ownerId == null ? null : world.func_73046_m().func_184103_al().func_177451_a(ownerId);
				// A missing roster index reads as 0.
				int rosterIndex = actor.getPersistentData().func_74762_e("iceeramen_itachi_night_roster_index");
				if (owner == null || attempt == null || !matchesItachiNightActor(attempt, actor, rosterIndex)
						|| attempt.findActorSlot(actor.func_110124_au()) < 0)
					stale.add(actor);
			}
		});
		for (ShinobiNpcEntity.CustomEntity actor : stale) {
			// Night actors have their Amaterasu cancelled before removal.
			if (isItachiNightActor(actor))
				ItachiAmaterasuSystem.cancelNpc(actor);
			actor.func_70106_y();
		}
	}

	private static void expireDialogueSessions(long gameTime) {
		// Strictly greater, so a session still lives during its expiresAtTick tick.
		DIALOGUE_SESSIONS.entrySet().removeIf(entry -> gameTime > entry.getValue().expiresAtTick);
	}

	private static void tickItachiSharedContacts(ServerWorld world, ClanMissionWorldData data) {
		// Integer.MIN_VALUE stands for "no resolved Y", so the first resolution also counts as a
		// change.
		int previousFugakuY = data.hasResolvedFugakuY() ? data.getResolvedFugakuY() : Integer.MIN_VALUE;
		BlockPos fugakuHome = resolveSharedContactHome(world, data, ITACHI_FUGAKU_POS, false);
		boolean fugakuChanged = previousFugakuY != (data.hasResolvedFugakuY() ? data.getResolvedFugakuY() : Integer.MIN_VALUE);
		boolean fugakuRequired = hasEligibleOnlinePlayerAtStage(world.func_73046_m(), "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing");
		UUID savedFugakuId = data.getFugakuId();
		ShinobiNpcEntity.CustomEntity fugaku = reconcileUniqueActor(world, savedFugakuId, fugakuHome, SHARED_CONTACT_HOME_RADIUS,
				"itachi_fugaku_contact", "clan_mission_itachi_fugaku");
		// A saved id is forgotten only when the home area is loaded. While it is unloaded, the
		// actor may still exist in an unloaded chunk, so the id is kept.
		if (!fugakuRequired) {
			if (fugaku != null) {
				fugaku.func_70106_y();
				data.setFugakuId(null);
			} else if (world.isAreaLoaded(fugakuHome, 1)) {
				data.setFugakuId(null);
			}
		} else {
			// An actor found near home that differs from the saved one is adopted. Marking it
			// changed pushes fresh snapshots to players at the stage.
			if (fugaku != null && !fugaku.func_110124_au().equals(savedFugakuId)) {
				data.setFugakuId(fugaku.func_110124_au());
				fugakuChanged = true;
			} else if (fugaku == null && savedFugakuId != null && world.isAreaLoaded(fugakuHome, 1)) {
				data.setFugakuId(null);
			}
			ServerPlayerEntity fugakuPlayer = nearestPlayerAtStage(world, fugakuHome, "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing", SHARED_CONTACT_WAKE_RADIUS);
			// A new actor spawns only when a player at the stage is within 96 blocks and the home
			// area is loaded.
			if (fugaku == null && fugakuPlayer != null && world.isAreaLoaded(fugakuHome, 1)) {
				fugaku = createNpc(world, "itachi_fugaku_contact", 70, null, "clan_mission_itachi_fugaku", fugakuHome, true);
				if (fugaku != null) {
					data.setFugakuId(fugaku.func_110124_au());
					fugakuChanged = true;
				}
			}
			pinSharedContact(fugaku, fugakuHome, 180f, false);
		}
		int previousHiruzenY = data.hasResolvedHiruzenY() ? data.getResolvedHiruzenY() : Integer.MIN_VALUE;
		BlockPos hiruzenHome = resolveSharedContactHome(world, data, ITACHI_HIRUZEN_POS, true);
		boolean hiruzenChanged = previousHiruzenY != (data.hasResolvedHiruzenY() ? data.getResolvedHiruzenY() : Integer.MIN_VALUE);
		boolean hiruzenRequired = hasEligibleOnlinePlayerAtStage(world.func_73046_m(), "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing")
				|| hasEligibleOnlinePlayerAtStage(world.func_73046_m(), "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing");
		UUID savedHiruzenId = data.getHiruzenId();
		ShinobiNpcEntity.CustomEntity hiruzen = reconcileUniqueActor(world, savedHiruzenId, hiruzenHome, SHARED_CONTACT_HOME_RADIUS,
				"itachi_hiruzen_contact", "clan_mission_itachi_hiruzen");
		if (!hiruzenRequired) {
			if (hiruzen != null) {
				hiruzen.func_70106_y();
				data.setHiruzenId(null);
			} else if (world.isAreaLoaded(hiruzenHome, 1)) {
				data.setHiruzenId(null);
			}
		} else {
			if (hiruzen != null && !hiruzen.func_110124_au().equals(savedHiruzenId)) {
				data.setHiruzenId(hiruzen.func_110124_au());
				hiruzenChanged = true;
			} else if (hiruzen == null && savedHiruzenId != null && world.isAreaLoaded(hiruzenHome, 1)) {
				data.setHiruzenId(null);
			}
			ServerPlayerEntity hiruzenPlayer = nearestHiruzenPlayer(world, hiruzenHome, SHARED_CONTACT_WAKE_RADIUS);
			if (hiruzen == null && hiruzenPlayer != null && world.isAreaLoaded(hiruzenHome, 1)) {
				hiruzen = createNpc(world, "itachi_hiruzen_contact", 70, null, "clan_mission_itachi_hiruzen", hiruzenHome, true);
				if (hiruzen != null) {
					data.setHiruzenId(hiruzen.func_110124_au());
					hiruzenChanged = true;
				}
			}
			// While a player is near, the yaw is left alone, so facing that player is not
			// overwritten.
			pinSharedContact(hiruzen, hiruzenHome, 0f, hiruzenPlayer != null);
			if (hiruzen != null && hiruzenPlayer != null)
				faceActorToward(hiruzen, hiruzenPlayer);
		}

		// Snapshots are refreshed only for a contact whose id or home Y changed on this tick.
		if (fugakuChanged || hiruzenChanged)
			refreshItachiSharedContactSnapshots(world, fugakuChanged, hiruzenChanged);
		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
			// A Danzo actor exists per player, only during danzo_ultimatum and within 96 blocks of
			// the authored Hiruzen position. Every other player has theirs removed.
			if (player.field_70170_p == world && player.func_70089_S() && !player.func_175149_v()
					&& isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "danzo_ultimatum")) {
				if (squaredDistance(player, ITACHI_HIRUZEN_POS) <= 96d * 96d)
					ensureItachiDanzoActor(world, player);
				else
					removeItachiDanzoActor(player);
			} else {
				removeItachiDanzoActor(player);
			}
		}
	}

	private static BlockPos resolveSharedContactHome(ServerWorld world, ClanMissionWorldData data, BlockPos authored, boolean hiruzen) {
		// The Hiruzen home never moves. Storing its authored Y makes the changed flag fire only
		// the first time it is recorded.
		if (hiruzen) {
			data.setResolvedHiruzenY(authored.func_177956_o());
			return authored;
		}
		// The Fugaku Y is re-resolved whenever the area is loaded. Otherwise, or when no spawn is
		// found in the column, the last saved Y is used, or the authored Y if none was saved.
		boolean hasSavedY = data.hasResolvedFugakuY();
		int savedY = hasSavedY ? data.getResolvedFugakuY() : authored.func_177956_o();
		BlockPos saved = new BlockPos(authored.func_177958_n(), savedY, authored.func_177952_p());
		if (!world.isAreaLoaded(authored, 1))
			return saved;
		BlockPos resolved = resolveAuthoredColumnSpawn(world, authored);
		if (resolved == null)
			return saved;
		data.setResolvedFugakuY(resolved.func_177956_o());
		return resolved;
	}

	private static void refreshItachiSharedContactSnapshots(ServerWorld world, boolean refreshFugaku, boolean refreshHiruzen) {
		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
			boolean relevant = refreshFugaku && isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing");
			relevant |= refreshHiruzen && (isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing")
					|| isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing"));
			if (!relevant)
				continue;
			CompoundNBT root = playerRoot(player);
			// The revision is bumped and saved before the snapshot is built and sent.
			bumpRevision(root);
			savePlayerRoot(player, root);
			ClanMissionNetwork.sendProgress(player, createSnapshot(player));
			requestSnapshot(player, "Clan briefing contact reconciled");
		}
	}

	@Nullable
	private static ServerPlayerEntity nearestHiruzenPlayer(ServerWorld world, BlockPos home, double radius) {
		ServerPlayerEntity best = null;
		// Distances are compared squared, e.g. a radius of 96 allows 9216. A player exactly on the
		// radius counts, and on a tie the later player wins.
		double bestDistance = radius * radius;
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (!player.func_70089_S() || player.func_175149_v())
				continue;
			boolean validStage = isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing")
					|| isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing");
			if (!validStage)
				continue;
			double distance = squaredDistance(player, home);
			if (distance <= bestDistance) {
				best = player;
				bestDistance = distance;
			}
		}
		return best;
	}

	private static void ensureItachiDanzoActor(ServerWorld world, ServerPlayerEntity owner) {
		CompoundNBT root = playerRoot(owner);
		CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
		ShinobiNpcEntity.CustomEntity actor = null;
		// The saved Danzo is reused only if it is loaded, is a Danzo, and is owned by this player.
		// Otherwise it is removed and its id forgotten.
		if (night.func_186855_b("danzo_actor_id")) {
			Entity loaded = findLoadedEntity(world.func_73046_m(), night.func_186857_a("danzo_actor_id"));
			if (loaded instanceof ShinobiNpcEntity.CustomEntity && isItachiDanzo((ShinobiNpcEntity.CustomEntity) loaded)
					&& owner.func_110124_au().equals(((ShinobiNpcEntity.CustomEntity) loaded).getOwnerUUID()))
				actor = (ShinobiNpcEntity.CustomEntity) loaded;
			else {
				if (loaded != null)
					loaded.func_70106_y();
				night.func_82580_o("danzo_actor_id");
			}
		}
		if (actor == null && world.isAreaLoaded(ITACHI_HIRUZEN_POS, 1)) {
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get("itachi_danzo_contact");
			ShinobiNpcEntity.CustomEntity candidate = ShinobiNpcEntity.createForTemplate(world, "itachi_danzo_contact");
			// The +0.5 offsets centre the actor on the block.
			candidate.func_70012_b(ITACHI_HIRUZEN_POS.func_177958_n() + 0.5d, ITACHI_HIRUZEN_POS.func_177956_o(),
					ITACHI_HIRUZEN_POS.func_177952_p() + 0.5d, 0f, 0f);
			candidate.configure(template, 70, owner, "clan_mission_itachi_danzo");
			// The id is recorded only for a candidate that fits without block collision. If the
			// spawn then fails, the id is cleared again.
			if (hasNoBlockCollision(world, candidate)) {
				night.func_186854_a("danzo_actor_id", candidate.func_110124_au());
				putMission(root, "iceeramen:itachi_night_of_tragedy", night);
				savePlayerRoot(owner, root);
			}
			if (night.func_186855_b("danzo_actor_id") && world.func_217376_c(candidate))
				actor = candidate;
			else
				night.func_82580_o("danzo_actor_id");
		}
		if (actor != null) {
			// The actor is made persistent, AI-less, weightless and invulnerable, with targets,
			// path and motion cleared, so it stays put.
			actor.func_110163_bv();
			actor.func_94061_f(true);
			actor.func_189654_d(true);
			actor.func_184224_h(true);
			actor.func_70624_b(null);
			actor.func_70604_c(null);
			actor.func_70661_as().func_75499_g();
			actor.func_213317_d(Vector3d.field_186680_a);
			// When placement succeeds, the placed position is re-applied through a teleport so the
			// move is sent on.
			if (ShinobiNpcSpawnSafety.placeForSpawn(world, actor, ITACHI_HIRUZEN_POS, true, false))
				actor.func_70634_a(actor.func_226277_ct_(), actor.func_226278_cu_(), actor.func_226281_cx_());
			// The encounter team is the owner's UUID string, so each player's Danzo is on its own
			// team.
			actor.setEncounterTeamId(owner.func_110124_au().toString());
			faceActorToward(actor, owner);
		}
		// Always written back, so a newly set or cleared id reaches the saved player data.
		putMission(root, "iceeramen:itachi_night_of_tragedy", night);
		savePlayerRoot(owner, root);
	}

	private static void removeItachiDanzoActor(ServerPlayerEntity owner) {
		if (owner == null)
			return;
		CompoundNBT root = playerRoot(owner);
		CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
		// No write happens when no Danzo id is saved.
		if (!night.func_186855_b("danzo_actor_id"))
			return;
		removeItachiDanzoActor(owner, night);
		putMission(root, "iceeramen:itachi_night_of_tragedy", night);
		savePlayerRoot(owner, root);
	}

	private static void removeItachiDanzoActor(ServerPlayerEntity owner, CompoundNBT night) {
		if (owner == null || night == null || !night.func_186855_b("danzo_actor_id"))
			return;
		Entity actor = findLoadedEntity(owner.func_184102_h(), night.func_186857_a("danzo_actor_id"));
		if (actor != null)
			actor.func_70106_y();
		night.func_82580_o("danzo_actor_id");
	}

	private static boolean hasEligibleOnlinePlayerAtStage(@Nullable MinecraftServer server, String missionId, String stage) {
		if (server == null)
			return false;
		for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
			if (isActiveAtStage(player, missionId, stage))
				return true;
		}
		return false;
	}

	private static void pinSharedContact(@Nullable ShinobiNpcEntity.CustomEntity actor, BlockPos position, float yaw, boolean preserveLook) {
		if (actor == null)
			return;
		actor.func_110163_bv();
		actor.func_94061_f(true);
		actor.func_189654_d(true);
		actor.func_184224_h(true);
		actor.func_70624_b(null);
		actor.func_70604_c(null);
		actor.func_70661_as().func_75499_g();
		actor.func_213317_d(Vector3d.field_186680_a);
		// The actor is teleported home only when it drifts more than 0.1 blocks (squared distance
		// 0.01), not on every tick.
		if (actor.func_70092_e(position.func_177958_n() + 0.5d, position.func_177956_o(), position.func_177952_p() + 0.5d) > 0.01d)
			actor.func_70634_a(position.func_177958_n() + 0.5d, position.func_177956_o(), position.func_177952_p() + 0.5d);
		if (!preserveLook)
			setActorYaw(actor, yaw);
	}
}
