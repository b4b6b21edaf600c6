package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.JutsuNaturalDamageTracker;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class ClanMissionSystem {
	/**
	 * These anchors are fixed world coordinates. Every search box, leash and start range in this
	 * class is measured from one of them.
	 */
	public static final BlockPos HUNT_DEIDARA_POS = new BlockPos(-1579, 52, -1830);
	public static final BlockPos HUNT_ITACHI_POS = new BlockPos(231, 93, -666);
	public static final BlockPos FATED_BROTHERS_ITACHI_POS = new BlockPos(233, 177, -665);
	public static final BlockPos ITACHI_ANBU_POS = new BlockPos(-1381, 47, -310);

	/**
	 * Removes this run's entities, boss bar, statuses and dialogue, then sets the stage from the
	 * retry tick. A positive retryTick means "retry"; zero goes back to the rooftop or ground
	 * replay stage.
	 */
	private static void resetFatedBrothersAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.FatedBrothersAttempt attempt, long retryTick, @Nullable ServerPlayerEntity owner, boolean sendReset) {
		// The ids are read before anything is torn down, so the shackling and fire cleanup below
		// target this attempt's actor and combat run.
		UUID actorId = attempt.getCombat().getActorId();
		UUID combatAttemptId = attempt.getCombat().getAttemptId();
		removeFatedBrothersAttemptEntities(world, attempt);
		hideFatedBrothersBossBar(attempt.getOwnerId());
		if (owner != null) {
			clearHuntShacklingStatus(owner, combatAttemptId);
			JutsuNaturalDamageTracker.clearFireFromOwner(owner, actorId);
		}
		attempt.clearRuntime(retryTick);
		data.markFatedBrothersDirty();
		if (owner != null) {
			clearDialogueSessions(owner);
			setFatedStage(owner, retryTick > 0L ? "retry" : (attempt.isRooftopReplay() ? "fated_rooftop" : "fated_ground"), sendReset);
		}
	}

	private static void restoreFatedBrothersReplayStage(ServerPlayerEntity player, boolean sendSnapshot) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		ServerWorld world = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (world == null) {
			return;
		}
		ClanMissionWorldData.FatedBrothersAttempt attempt = ClanMissionWorldData.get(world).getFatedBrothersAttempt(player.func_110124_au());
		if (attempt == null) {
			return;
		}
		// The player stays in "retry" only while the retry tick is strictly after the current game
		// time. On the exact tick the replay stage is restored.
		String stage = attempt.getRetryTick() > world.func_82737_E() ? "retry" : (attempt.isRooftopReplay() ? "fated_rooftop" : "fated_ground");
		setFatedStage(player, stage, sendSnapshot);
	}

	private static void removeFatedBrothersAttemptEntities(ServerWorld world, ClanMissionWorldData.FatedBrothersAttempt sequence) {
		if (world == null || sequence == null) {
			return;
		}
		ClanMissionWorldData.HuntForItachiAttempt combat = sequence.getCombat();
		removeLoadedEntity(world.func_73046_m(), combat.getActorId());
		// The loop iterates over a copy because removeActiveProjectileId changes the same
		// collection during the loop.
		for (UUID projectileId : new ArrayList<>(combat.getActiveProjectileIds())) {
			removeLoadedEntity(world.func_73046_m(), projectileId);
			combat.removeActiveProjectileId(projectileId);
		}
		// Both fight areas are swept because the actor can belong to either checkpoint's arena.
		// Growing the box adds the extents on every side, so 144 gives a box about 289 blocks
		// across.
		removeFatedBrothersActorsAt(world, sequence, HUNT_ITACHI_POS, 144.0D, 96.0D);
		removeFatedBrothersActorsAt(world, sequence, FATED_BROTHERS_ITACHI_POS, 64.0D, 64.0D);
	}

	private static void removeFatedBrothersAttemptJutsuEntities(ServerWorld world, ClanMissionWorldData.HuntForItachiAttempt combat) {
		if (world == null || combat == null) {
			return;
		}
		for (UUID projectileId : new ArrayList<>(combat.getActiveProjectileIds())) {
			removeLoadedEntity(world.func_73046_m(), projectileId);
			combat.removeActiveProjectileId(projectileId);
		}
	}

	private static void removeFatedBrothersActorsAt(ServerWorld world, ClanMissionWorldData.FatedBrothersAttempt sequence, BlockPos center, double horizontal, double vertical) {
		// The search only runs when the area is loaded. Actors in unloaded chunks are left for a
		// later cleanup pass.
		if (!world.isAreaLoaded(center, 1)) {
			return;
		}
		AxisAlignedBB bounds = new AxisAlignedBB(center).func_72314_b(horizontal, vertical, horizontal);
		// Removal needs a matching owner and mission tag. A null sequence id removes nothing.
		for (ShinobiNpcEntity.CustomEntity actor : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, npc -> isFatedBrothersActor(npc)
				&& sequence.getOwnerId().equals(npc.getOwnerUUID())
				&& sequence.getSequenceId() != null
				&& npc.belongsToMission(sequence.getSequenceId()))) {
			actor.func_70106_y();
		}
	}

	private static void cleanupStaleFatedBrothersActors(ServerWorld world, ClanMissionWorldData data) {
		cleanupStaleFatedBrothersActorsAt(world, data, HUNT_ITACHI_POS, 144.0D, 96.0D);
		cleanupStaleFatedBrothersActorsAt(world, data, FATED_BROTHERS_ITACHI_POS, 64.0D, 64.0D);
	}

	private static void cleanupStaleFatedBrothersActorsAt(ServerWorld world, ClanMissionWorldData data, BlockPos center, double horizontal, double vertical) {
		if (!world.isAreaLoaded(center, 1)) {
			return;
		}
		AxisAlignedBB bounds = new AxisAlignedBB(center).func_72314_b(horizontal, vertical, horizontal);
		// This sweeps actors from any player, not only one attempt. Any actor without a live match
		// is discarded.
		for (ShinobiNpcEntity.CustomEntity actor : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, ClanMissionSystem::isFatedBrothersActor)) {
			ClanMissionWorldData.FatedBrothersAttempt sequence = data.getFatedBrothersAttempt(actor.getOwnerUUID());
			ClanMissionWorldData.HuntForItachiAttempt combat = sequence == null ? null : sequence.getCombat();
			// An actor counts as current only if it is the exact recorded actor UUID, tagged with
			// the current combat attempt, and both sequence and combat are active. Leftovers from
			// earlier runs fail this and are removed.
			boolean current = sequence != null
					&& sequence.isActive()
					&& combat != null
					&& combat.isActive()
					&& combat.getAttemptId() != null
					&& actor.belongsToMission(combat.getAttemptId())
					&& actor.func_110124_au().equals(combat.getActorId());
			if (!current) {
				actor.func_70106_y();
			}
		}
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity loadedFatedBrothersActor(ServerWorld world, ClanMissionWorldData.FatedBrothersAttempt sequence) {
		if (world == null || sequence == null || !sequence.isActive()) {
			return null;
		}
		ClanMissionWorldData.HuntForItachiAttempt combat = sequence.getCombat();
		if (combat.getActorId() == null || combat.getAttemptId() == null) {
			return null;
		}
		Entity entity = world.func_217461_a(combat.getActorId());
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
			return null;
		}
		ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) entity;
		// Checkpoint 2 is the rooftop duel with its own template. Every other checkpoint expects
		// the serious hunt template.
		String expectedTemplate = sequence.getCheckpoint() == 2 ? "sasuke_fated_brothers_itachi" : "sasuke_hunt_itachi_serious";
		return actor.func_70089_S()
				&& isFatedBrothersActor(actor)
				&& expectedTemplate.equals(actor.getTemplateId())
				&& sequence.getOwnerId().equals(actor.getOwnerUUID())
				&& actor.belongsToMission(combat.getAttemptId())
				? actor
				: null;
	}

	private static void leashFatedBrothersActor(ShinobiNpcEntity.CustomEntity actor, BlockPos home) {
		// 4096 is 64 squared, so the actor is only pulled back once it is more than 64 blocks from
		// home. Rooted actors are left in place.
		if (actor == null || home == null || squaredDistance(actor, home) <= 4096.0D || CombatControlStatusSystem.isMovementRooted(actor)) {
			return;
		}
		// The path and velocity are cleared first so the actor does not keep walking or drifting
		// after the teleport to the block centre.
		actor.func_70661_as().func_75499_g();
		actor.func_213317_d(Vector3d.field_186680_a);
		actor.func_70634_a(home.func_177958_n() + 0.5D, home.func_177956_o(), home.func_177952_p() + 0.5D);
	}

	private static void interruptHuntForItachiAttempt(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		ServerWorld world = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (world == null) {
			return;
		}
		ClanMissionWorldData data = ClanMissionWorldData.get(world);
		ClanMissionWorldData.HuntForItachiAttempt attempt = data.getHuntForItachiAttempt(player.func_110124_au());
		if (attempt == null) {
			hideHuntBossBar(player.func_110124_au());
			return;
		}
		// An interruption uses retry tick 0 and sends no reset, so the player returns to their
		// checkpoint stage with no cooldown.
		resetHuntForItachiAttempt(world, data, attempt, 0L, player, false);
	}

	private static void resetHuntForItachiAttempt(ServerPlayerEntity player, boolean retry) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		ServerWorld world = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (world == null) {
			return;
		}
		ClanMissionWorldData data = ClanMissionWorldData.get(world);
		ClanMissionWorldData.HuntForItachiAttempt attempt = data.getHuntForItachiAttempt(player.func_110124_au());
		if (attempt == null) {
			hideHuntBossBar(player.func_110124_au());
			return;
		}
		// A retry request for an attempt that is not active is ignored, so a second death cannot
		// restart the cooldown.
		if (retry && !attempt.isActive()) {
			return;
		}
		boolean dialogue = isHuntDialogueRole(attempt.getRole());
		// 2400 ticks is two minutes at 20 ticks per second. Dialogue roles (1 and 3) never get a
		// cooldown, because their retryTick is 0.
		long retryTick = retry && !dialogue ? world.func_82737_E() + 2400L : 0L;
		resetHuntForItachiAttempt(world, data, attempt, retryTick, player, retry);
	}

	private static void resetHuntForItachiAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.HuntForItachiAttempt attempt, long retryTick, @Nullable ServerPlayerEntity owner, boolean sendReset) {
		removeHuntAttemptEntities(world, attempt);
		hideHuntBossBar(attempt.getOwnerId());
		if (owner != null) {
			clearHuntShacklingStatus(owner, attempt.getAttemptId());
			JutsuNaturalDamageTracker.clearFireFromOwner(owner, attempt.getActorId());
		}
		attempt.clearRuntime(retryTick);
		data.markHuntForItachiDirty();
		if (owner != null) {
			clearDialogueSessions(owner);
			if (retryTick > 0L) {
				setHuntStage(owner, "retry", sendReset);
			} else {
				restoreHuntCheckpointStage(owner, sendReset);
			}
		}
	}

	private static void removeHuntAttemptEntities(ServerWorld world, ClanMissionWorldData.HuntForItachiAttempt attempt) {
		if (world == null || attempt == null) {
			return;
		}
		removeLoadedEntity(world.func_73046_m(), attempt.getActorId());
		removeHuntAttemptJutsuEntities(world, attempt);
		if (world.isAreaLoaded(HUNT_ITACHI_POS, 1)) {
			// The Itachi area is searched 128 blocks out horizontally and 96 vertically. The
			// Deidara area below is searched 64 blocks out on all axes.
			AxisAlignedBB bounds = new AxisAlignedBB(HUNT_ITACHI_POS).func_72314_b(128.0D, 96.0D, 128.0D);
			for (ShinobiNpcEntity.CustomEntity npc : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, actor -> isHuntForItachiActor(actor)
					&& attempt.getOwnerId().equals(actor.getOwnerUUID())
					&& attempt.getAttemptId() != null
					&& actor.belongsToMission(attempt.getAttemptId()))) {
				npc.func_70106_y();
			}
		}
		if (world.isAreaLoaded(HUNT_DEIDARA_POS, 1)) {
			AxisAlignedBB bounds = new AxisAlignedBB(HUNT_DEIDARA_POS).func_72314_b(64.0D, 64.0D, 64.0D);
			for (ShinobiNpcEntity.CustomEntity npc : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, actor -> isHuntForItachiActor(actor)
					&& attempt.getOwnerId().equals(actor.getOwnerUUID())
					&& attempt.getAttemptId() != null
					&& actor.belongsToMission(attempt.getAttemptId()))) {
				npc.func_70106_y();
			}
		}
	}

	private static void removeHuntAttemptJutsuEntities(ServerWorld world, ClanMissionWorldData.HuntForItachiAttempt attempt) {
		if (world == null || attempt == null) {
			return;
		}
		for (UUID projectileId : new ArrayList<>(attempt.getActiveProjectileIds())) {
			removeLoadedEntity(world.func_73046_m(), projectileId);
			attempt.removeActiveProjectileId(projectileId);
		}
	}

	private static void cleanupStaleHuntActors(ServerWorld world, ClanMissionWorldData data) {
		cleanupStaleHuntActorsAt(world, data, HUNT_DEIDARA_POS, 72.0D);
		// The stale sweep radii are wider than the reset radii (72 and 144 against 64 and 128).
		// Every box uses 96 vertically.
		cleanupStaleHuntActorsAt(world, data, HUNT_ITACHI_POS, 144.0D);
	}

	private static void cleanupStaleHuntActorsAt(ServerWorld world, ClanMissionWorldData data, BlockPos center, double radius) {
		if (!world.isAreaLoaded(center, 1)) {
			return;
		}
		AxisAlignedBB bounds = new AxisAlignedBB(center).func_72314_b(radius, 96.0D, radius);
		for (ShinobiNpcEntity.CustomEntity actor : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds, ClanMissionSystem::isHuntForItachiActor)) {
			UUID ownerId = actor.getOwnerUUID();
			ClanMissionWorldData.HuntForItachiAttempt attempt = data.getHuntForItachiAttempt(ownerId);
			// As in the rooftop sweep, only the recorded actor carrying the current attempt tag
			// survives. An owner with no attempt, or an inactive attempt, loses all their hunt
			// actors.
			boolean current = attempt != null
					&& attempt.isActive()
					&& attempt.getAttemptId() != null
					&& actor.belongsToMission(attempt.getAttemptId())
					&& actor.func_110124_au().equals(attempt.getActorId());
			if (!current) {
				actor.func_70106_y();
			}
		}
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity loadedHuntActor(ServerWorld world, ClanMissionWorldData.HuntForItachiAttempt attempt) {
		if (world == null || attempt == null || attempt.getActorId() == null || attempt.getAttemptId() == null) {
			return null;
		}
		Entity entity = world.func_217461_a(attempt.getActorId());
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
			return null;
		}
		ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) entity;
		return actor.func_70089_S()
				&& isHuntForItachiActor(actor)
				&& huntTemplateForRole(attempt.getRole()).equals(actor.getTemplateId())
				&& attempt.getOwnerId().equals(actor.getOwnerUUID())
				&& actor.belongsToMission(attempt.getAttemptId())
				? actor
				: null;
	}

	private static void leashHuntActor(ShinobiNpcEntity.CustomEntity actor, BlockPos home) {
		if (actor == null || home == null || squaredDistance(actor, home) <= 4096.0D || CombatControlStatusSystem.isMovementRooted(actor)) {
			return;
		}
		actor.func_70661_as().func_75499_g();
		actor.func_213317_d(Vector3d.field_186680_a);
		actor.func_70634_a(home.func_177958_n() + 0.5D, home.func_177956_o(), home.func_177952_p() + 0.5D);
	}

	/**
	 * Role 1 is anchored at the Deidara position and every other role at the Itachi position. A
	 * resolved home replaces only the Y coordinate, never X or Z.
	 */
	private static BlockPos huntAnchorForRole(int role, ClanMissionWorldData.HuntForItachiAttempt attempt) {
		BlockPos authored = role == 1 ? HUNT_DEIDARA_POS : HUNT_ITACHI_POS;
		return attempt != null && attempt.hasResolvedHomeForRole(role)
				? new BlockPos(authored.func_177958_n(), attempt.getResolvedHomeY(), authored.func_177952_p())
				: authored;
	}

	/**
	 * Roles 1 to 4 each have a template. Any other role gets an empty template id.
	 */
	private static String huntTemplateForRole(int role) {
		if (role == 1) {
			return "sasuke_hunt_deidara_contact";
		}
		if (role == 2) {
			return "sasuke_hunt_itachi_shadow";
		}
		if (role == 3) {
			return "sasuke_hunt_itachi_contact";
		}
		if (role == 4) {
			return "sasuke_hunt_itachi_serious";
		}
		return "";
	}

	/**
	 * Any role other than 1, 2 or 3 is named itachi_serious, including invalid ones.
	 */
	private static String huntRoleName(int role) {
		if (role == 1) {
			return "deidara_contact";
		}
		if (role == 2) {
			return "itachi_shadow";
		}
		if (role == 3) {
			return "itachi_contact";
		}
		return "itachi_serious";
	}

	private static boolean isHuntDialogueRole(int role) {
		return role == 1
				|| role == 3;
	}

	private static boolean isWithinHorizontalStartRange(Entity entity, BlockPos pos, int radius) {
		if (entity == null || pos == null) {
			return false;
		}
		// The distance is horizontal and taken from the block centre. The vertical tolerance is a
		// fixed 96 blocks from the anchor's Y, whatever the radius.
		double dx = entity.func_226277_ct_() - (pos.func_177958_n() + 0.5D);
		double dz = entity.func_226281_cx_() - (pos.func_177952_p() + 0.5D);
		return dx * dx + dz * dz <= (double) radius * radius
				&& Math.abs(entity.func_226278_cu_() - pos.func_177956_o()) <= 96.0D;
	}

	/**
	 * `|=` does not short-circuit, so every actor is ticked even after one reports it handled the
	 * assault.
	 */
	private static boolean tickClanMissionMirrorAssault(ServerPlayerEntity owner, @Nullable ShinobiNpcEntity.CustomEntity... actors) {
		if (owner == null || actors == null) {
			return false;
		}
		boolean handled = false;
		for (ShinobiNpcEntity.CustomEntity actor : actors) {
			handled |= ShinobiNpcCombatBrain.tickDemonicIceMirrorsAssaultForTarget(actor, owner);
		}
		return handled;
	}

	private static boolean tickClanMissionMirrorAssault(ServerPlayerEntity owner, @Nullable List<ShinobiNpcEntity.CustomEntity> actors) {
		if (owner == null || actors == null) {
			return false;
		}
		boolean handled = false;
		for (ShinobiNpcEntity.CustomEntity actor : actors) {
			handled |= ShinobiNpcCombatBrain.tickDemonicIceMirrorsAssaultForTarget(actor, owner);
		}
		return handled;
	}

	private static boolean isWithinStartRange(Entity entity, BlockPos pos, int radius) {
		return entity != null && pos != null && squaredDistance(entity, pos) <= (double) radius * radius;
	}

	private static boolean isWithinItachiAnbuArrivalRange(Entity entity) {
		return entity != null && isWithinItachiAnbuArrivalRange(
				entity.func_226277_ct_(),
				entity.func_226278_cu_(),
				entity.func_226281_cx_());
	}

	static boolean isWithinItachiAnbuArrivalRange(double x, double y, double z) {
		// NaN or infinite coordinates never count as arrived.
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
			return false;
		}
		double dx = x - (ITACHI_ANBU_POS.func_177958_n() + 0.5D);
		double dz = z - (ITACHI_ANBU_POS.func_177952_p() + 0.5D);
		// The range is 12 blocks horizontally from the block centre, and the floored Y must be
		// within 8 of the anchor Y. For example, y = 54.9 floors to 54, which is 7 from 47, so it
		// is accepted.
		return dx * dx + dz * dz <= 12.0D * 12.0D
				&& Math.abs(MathHelper.func_76128_c(y) - ITACHI_ANBU_POS.func_177956_o()) <= 8;
	}

	static boolean isItachiAnbuArrivalPending(
			@Nullable ClanMissionWorldData.ItachiAnbuAttempt attempt,
			long now) {
		// A deadline of 0 means nothing is pending. A deadline equal to the current tick still
		// counts as pending. A negative time is clamped to 0.
		return attempt != null
				&& attempt.getArrivalPendingUntilTick() > 0L
				&& attempt.getArrivalPendingUntilTick() >= Math.max(0L, now);
	}

	static boolean shouldStartItachiAnbuAttempt(
			@Nullable ClanMissionWorldData.ItachiAnbuAttempt attempt,
			long now) {
		// A new attempt starts only when none is running, the previous roll is unresolved or
		// failed, and the retry tick has been reached.
		return attempt != null
				&& !attempt.isActive()
				&& (!attempt.isRollResolved() || !attempt.didRollSucceed())
				&& attempt.getRetryTick() <= Math.max(0L, now);
	}

	private static boolean hasNoBlockCollision(ServerWorld world, Entity entity) {
		// Shinobi NPCs must pass the spawn-safety collision check before the generic empty-shape
		// test.
		if (entity instanceof ShinobiNpcEntity.CustomEntity
				&& !ShinobiNpcSpawnSafety.normalizeBlockCollision(world, (ShinobiNpcEntity.CustomEntity) entity, false)) {
			return false;
		}
		return world != null
				&& entity != null
				&& world.func_226666_b_(entity, entity.func_174813_aQ()).allMatch(shape -> shape.func_197766_b());
	}

	private static void faceActorToward(ShinobiNpcEntity.CustomEntity actor, LivingEntity target) {
		if (actor == null || target == null) {
			return;
		}
		double dx = target.func_226277_ct_() - actor.func_226277_ct_();
		double dz = target.func_226281_cx_() - actor.func_226281_cx_();
		// atan2 gives the angle from +X; subtracting 90 turns it into the yaw convention used by
		// the three fields below. For example, a target straight along +Z gives 90 - 90 = 0.
		float yaw = (float) (MathHelper.func_181159_b(dz, dx) * 180.0D / Math.PI) - 90.0F;
		// Body, head and facing yaw are all set to the same value so the model turns at once.
		actor.field_70177_z = yaw;
		actor.field_70761_aq = yaw;
		actor.field_70759_as = yaw;
	}

	/**
	 * This tags every existing entity attributed to the owner with a persistent flag. Players and
	 * this class's own hunt or rooftop actors are skipped.
	 */
	private static void markPreexistingHuntSources(ServerWorld world, ServerPlayerEntity owner) {
		world.getEntities().forEach(entity -> {
			ShinobiNpcEntity.CustomEntity clanActor = clanNpc(entity);
			if (entity == null || entity == owner || entity instanceof ServerPlayerEntity || isHuntForItachiActor(clanActor) || isFatedBrothersActor(clanActor)) {
				return;
			}
			ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
			if (responsible != null && owner.func_110124_au().equals(responsible.func_110124_au())) {
				entity.getPersistentData().func_74757_a("iceeramen_hunt_preexisting_source", true);
			}
		});
	}
}
