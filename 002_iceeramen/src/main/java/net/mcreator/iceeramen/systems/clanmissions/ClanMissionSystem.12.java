package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;

public final class ClanMissionSystem {
	public static final BlockPos KAKASHI_POS = new BlockPos(-1265, 52, -1318);

	/**
	 * These maps are keyed by actor UUID and held only in memory. hideKakashiBossBar removes both
	 * entries together.
	 */
	private static final Map<UUID, ServerBossInfo> KAKASHI_BOSS_BARS = new HashMap<>();

	private static final Map<UUID, Set<UUID>> KAKASHI_BOSS_VIEWERS = new HashMap<>();

	private static final ThreadLocal<ItachiNightCastContext> ITACHI_NIGHT_CAST_CONTEXT = new ThreadLocal<>();

	// Owner and attempt that a private Night of Tragedy effect belongs to.
	private static final class ItachiNightCastContext {
		private final UUID ownerId;
		private final UUID attemptId;

		private ItachiNightCastContext(UUID ownerId, UUID attemptId) {
			if (ownerId == null || attemptId == null)
				throw new IllegalArgumentException("Night of Tragedy cast context requires owner and attempt ids.");
			this.ownerId = ownerId;
			this.attemptId = attemptId;
		}
	}

	public static boolean registerItachiNightSpawnedEffect(@Nullable Entity effect) {
		// Client-side copies, players and the Itachi actors themselves are never tagged. Only
		// effects spawned on the server can become private.
		if (effect == null || effect.field_70170_p.field_72995_K || effect instanceof ServerPlayerEntity
				|| effect instanceof ShinobiNpcEntity.CustomEntity && isItachiNightActor((ShinobiNpcEntity.CustomEntity)effect))
			return false;
		MinecraftServer server = effect.func_184102_h();
		if (server == null)
			return false;
		// The context is looked up in order: the thread-local cast context, then the projectile's
		// shooter chain, then tags already on the entity. The first non-null source wins.
		ItachiNightCastContext context = ITACHI_NIGHT_CAST_CONTEXT.get();
		if (context == null && effect instanceof ProjectileEntity)
			context = itachiNightContextFromSource(((ProjectileEntity)effect).func_234616_v_());
		// This fallback lets an already tagged effect register again. The attempt check below
		// still rejects it if that attempt has ended or been replaced.
		if (context == null && isItachiNightEffect(effect))
			context = new ItachiNightCastContext(effect.getPersistentData().func_186857_a("iceeramen_itachi_night_source_owner"),
					effect.getPersistentData().func_186857_a("iceeramen_itachi_night_source_attempt"));
		if (context == null)
			return false;
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null)
			return false;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.ItachiNightAttempt attempt = data.getItachiNightAttempt(context.ownerId);
		// Effects from an inactive or superseded attempt are left untagged and untracked.
		if (attempt == null || !attempt.isActive() || !context.attemptId.equals(attempt.getAttemptId()))
			return false;
		effect.getPersistentData().func_74757_a("iceeramen_itachi_night_private_effect", true);
		effect.getPersistentData().func_186854_a("iceeramen_itachi_night_source_owner", context.ownerId);
		effect.getPersistentData().func_186854_a("iceeramen_itachi_night_source_attempt", context.attemptId);
		// The effect is recorded on the attempt, and the data is marked dirty so the change is
		// saved.
		attempt.addActiveEffectId(effect.func_110124_au());
		data.markItachiNightDirty();
		return true;
	}

	@Nullable
	private static ItachiNightCastContext itachiNightContextFromSource(@Nullable Entity source) {
		if (source == null || source.func_184102_h() == null)
			return null;
		if (isItachiNightEffect(source)) {
			return new ItachiNightCastContext(source.getPersistentData().func_186857_a("iceeramen_itachi_night_source_owner"),
					source.getPersistentData().func_186857_a("iceeramen_itachi_night_source_attempt"));
		}
		if (source instanceof ShinobiNpcEntity.CustomEntity && isItachiNightActor((ShinobiNpcEntity.CustomEntity)source)) {
			ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity)source;
			ServerPlayerEntity owner = actor.getOwnerUUID() == null ? null
					: source.func_184102_h().func_184103_al().func_177451_a(actor.getOwnerUUID());
			ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(owner, actor);
			// A null attempt id gives no context, because the context constructor rejects null
			// ids.
			return attempt == null || attempt.getAttemptId() == null ? null
					: new ItachiNightCastContext(attempt.getOwnerId(), attempt.getAttemptId());
		}
		if (source instanceof ProjectileEntity) {
			Entity shooter = ((ProjectileEntity)source).func_234616_v_();
			// This skips a projectile that reports itself as its own shooter, which would
			// otherwise recurse forever. A chain of projectiles is followed until a non-projectile
			// or null is reached.
			if (shooter != source)
				return itachiNightContextFromSource(shooter);
		}
		return null;
	}

	public static boolean inheritItachiNightJutsuMetadata(@Nullable Entity child, @Nullable Entity parent) {
		if (child == null)
			return false;
		ItachiNightCastContext context = itachiNightContextFromSource(parent);
		if (context == null)
			return false;
		// The tags are written before registering so that registration can fall back on them. If
		// the attempt is no longer active, this returns false but the tags stay on the child.
		child.getPersistentData().func_74757_a("iceeramen_itachi_night_private_effect", true);
		child.getPersistentData().func_186854_a("iceeramen_itachi_night_source_owner", context.ownerId);
		child.getPersistentData().func_186854_a("iceeramen_itachi_night_source_attempt", context.attemptId);
		return registerItachiNightSpawnedEffect(child);
	}

	/**
	 * Two public effects can coalesce with each other. A private effect coalesces only with
	 * another private effect of the same owner and attempt. A mix of public and private never
	 * coalesces.
	 */
	public static boolean canCoalesceItachiNightJutsuEffect(@Nullable Entity candidate, @Nullable Entity parent) {
		boolean parentPrivate = isItachiNightEffect(parent);
		boolean candidatePrivate = isItachiNightEffect(candidate);
		if (!parentPrivate)
			return !candidatePrivate;
		if (!candidatePrivate)
			return false;
		// Both effects are private at this point, so neither is null and both id tags are present.
		CompoundNBT parentData = parent.getPersistentData();
		CompoundNBT candidateData = candidate.getPersistentData();
		return parentData.func_186857_a("iceeramen_itachi_night_source_owner")
					.equals(candidateData.func_186857_a("iceeramen_itachi_night_source_owner"))
				&& parentData.func_186857_a("iceeramen_itachi_night_source_attempt")
					.equals(candidateData.func_186857_a("iceeramen_itachi_night_source_attempt"));
	}

	public static boolean isItachiNightEffect(@Nullable Entity entity) {
		return entity != null && entity.getPersistentData().func_74767_n("iceeramen_itachi_night_private_effect")
				&& entity.getPersistentData().func_186855_b("iceeramen_itachi_night_source_owner")
				&& entity.getPersistentData().func_186855_b("iceeramen_itachi_night_source_attempt");
	}

	@Nullable
	public static ServerPlayerEntity getItachiNightActorPrivateViewer(@Nullable LivingEntity caster) {
		if (!(caster instanceof ShinobiNpcEntity.CustomEntity) || caster.func_184102_h() == null)
			return null;
		ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity)caster;
		if (!isItachiNightActor(actor) || actor.getOwnerUUID() == null)
			return null;
		ServerPlayerEntity owner = caster.func_184102_h().func_184103_al().func_177451_a(actor.getOwnerUUID());
		// The owner is the viewer only while online in the actor's world, this is the current
		// actor, and the mission is tracked at the uchiha_district stage.
		return owner != null && owner.field_70170_p == caster.field_70170_p && isCurrentItachiNightActor(owner, actor)
				&& isActiveTracked(owner, "iceeramen:itachi_night_of_tragedy")
				&& isActiveAtStage(owner, "iceeramen:itachi_night_of_tragedy", "uchiha_district")
				? owner : null;
	}

	@Nullable
	public static ServerPlayerEntity getItachiNightPrivateViewerForSource(@Nullable Entity source) {
		if (isItachiNightEffect(source))
			return getItachiNightPrivateViewer(source);
		return source instanceof LivingEntity ? getItachiNightActorPrivateViewer((LivingEntity)source) : null;
	}

	public static boolean isItachiNightPrivateSource(@Nullable Entity source) {
		return isItachiNightEffect(source) || source instanceof ShinobiNpcEntity.CustomEntity
				&& isItachiNightActor((ShinobiNpcEntity.CustomEntity)source);
	}

	@Nullable
	public static UUID getItachiNightActorAttemptId(@Nullable LivingEntity caster) {
		ServerPlayerEntity owner = getItachiNightActorPrivateViewer(caster);
		if (owner == null || !(caster instanceof ShinobiNpcEntity.CustomEntity))
			return null;
		ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(owner,
				(ShinobiNpcEntity.CustomEntity)caster);
		return attempt == null ? null : attempt.getAttemptId();
	}

	public static boolean isValidItachiNightJutsuCast(@Nullable ShinobiNpcEntity.CustomEntity actor,
			@Nullable ServerPlayerEntity owner, @Nullable UUID attemptId) {
		if (actor == null || owner == null || attemptId == null || owner.field_70170_p != actor.field_70170_p
				|| !isActiveTracked(owner, "iceeramen:itachi_night_of_tragedy")
				|| !isActiveAtStage(owner, "iceeramen:itachi_night_of_tragedy", "uchiha_district"))
			return false;
		ClanMissionWorldData.ItachiNightAttempt attempt = currentItachiNightAttempt(owner, actor);
		return attempt != null && attemptId.equals(attempt.getAttemptId());
	}

	@Nullable
	public static ServerPlayerEntity getItachiNightPrivateViewer(@Nullable Entity effect) {
		if (!isItachiNightEffect(effect) || effect.func_184102_h() == null)
			return null;
		UUID ownerId = effect.getPersistentData().func_186857_a("iceeramen_itachi_night_source_owner");
		UUID attemptId = effect.getPersistentData().func_186857_a("iceeramen_itachi_night_source_attempt");
		ServerWorld overworld = effect.func_184102_h().func_71218_a(World.field_234918_g_);
		ServerPlayerEntity owner = effect.func_184102_h().func_184103_al().func_177451_a(ownerId);
		if (overworld == null || owner == null)
			return null;
		ClanMissionWorldData.ItachiNightAttempt attempt = ClanMissionWorldData.get(overworld).getItachiNightAttempt(ownerId);
		return attempt != null && attempt.isActive() && attemptId.equals(attempt.getAttemptId()) ? owner : null;
	}

	/**
	 * Public effects may hit anything. A private effect whose owner is gone, in another world or
	 * past the stage is removed and hits nothing. Otherwise it hits only its owner.
	 */
	public static boolean canItachiNightEffectImpact(@Nullable Entity effect, @Nullable Entity hit) {
		if (!isItachiNightEffect(effect))
			return true;
		ServerPlayerEntity owner = getItachiNightPrivateViewer(effect);
		if (owner == null || owner.field_70170_p != effect.field_70170_p
				|| !isActiveAtStage(owner, "iceeramen:itachi_night_of_tragedy", "uchiha_district")) {
			effect.func_70106_y();
			return false;
		}
		return hit == owner;
	}

	private static void setActorYaw(ShinobiNpcEntity.CustomEntity actor, float yaw) {
		actor.field_70177_z = yaw;
		actor.field_70761_aq = yaw;
		actor.field_70759_as = yaw;
	}

	private static void tickKakashi(ServerWorld world, ClanMissionWorldData data) {
		UUID previousId = data.getKakashiId();
		// The stored id is kept in step with the actor returned here. If none is found, the old
		// bar is hidden and the id cleared.
		ShinobiNpcEntity.CustomEntity kakashi = reconcileUniqueActor(world, previousId, KAKASHI_POS, 96.0,
				"sasuke_chidori_training_kakashi", "clan_mission_kakashi_training");
		if (kakashi == null && previousId != null) {
			hideKakashiBossBar(previousId);
			data.setKakashiId(null);
		}
		if (kakashi != null && !kakashi.func_110124_au().equals(data.getKakashiId()))
			data.setKakashiId(kakashi.func_110124_au());
		// With no living participant within 96 blocks, the actor is removed. A new one spawns only
		// once a participant comes within 20 blocks.
		if (kakashi != null && !hasLivingKakashiParticipant(world, null)) {
			removeKakashiActor(data, kakashi);
			kakashi = null;
		}
		ServerPlayerEntity trigger = nearestParticipant(world, KAKASHI_POS, "iceeramen:sasuke_chidori_training", 20.0);
		// A respawn tick of 0 means no wait. Spawning also requires the position to be loaded.
		if (kakashi == null && trigger != null && world.func_82737_E() >= data.getKakashiRespawnTick() && world.isAreaLoaded(KAKASHI_POS, 1)) {
			// A non-zero respawn tick marks this spawn as a retry after a cleared fight. Active
			// participants are told once it succeeds.
			boolean clearedRetry = data.getKakashiRespawnTick() > 0L;
			int highest = ProgressionSystem.getLevel(trigger);
			for (ServerPlayerEntity participant : world.func_217369_A()) {
				if (participant.func_70089_S() && !participant.func_175149_v()
						&& isActiveTracked(participant, "iceeramen:sasuke_chidori_training")
						&& squaredDistance(participant, KAKASHI_POS) <= 96.0 * 96.0)
					highest = Math.max(highest, ProgressionSystem.getLevel(participant));
			}
			// The level is the highest nearby participant level plus 4, clamped to 70..100. For
			// example, 60 gives 70, 80 gives 84 and 99 gives 100.
			int level = Math.min(100, Math.max(70, highest + 4));
			kakashi = createNpc(world, "sasuke_chidori_training_kakashi", level, null, "clan_mission_kakashi_training", KAKASHI_POS, true);
			if (kakashi != null) {
				kakashi.func_110163_bv();
				kakashi.setEncounterTeamId("iceeramen:sasuke_chidori_training");
				data.setKakashiId(kakashi.func_110124_au());
				// This is reset so the next spawn is not reported as a retry.
				data.setKakashiRespawnTick(0L);
				if (clearedRetry)
					broadcastKakashiRetrySnapshot(world, "Kakashi training retry ready");
			}
		}
		if (kakashi == null)
			return;
		// If the actor is more than 64 blocks from its post, its path is cleared, its motion
		// zeroed, and it is moved back to the block centre.
		if (squaredDistance(kakashi, KAKASHI_POS) > 64.0 * 64.0) {
			kakashi.func_70661_as().func_75499_g();
			kakashi.func_213317_d(Vector3d.field_186680_a);
			kakashi.func_70634_a(KAKASHI_POS.func_177958_n() + 0.5, KAKASHI_POS.func_177956_o(), KAKASHI_POS.func_177952_p() + 0.5);
		}
		LivingEntity target = nearestKakashiTarget(world, kakashi, 96.0);
		// The target may be null, which clears it. It is only set when it changes.
		if (kakashi.func_70638_az() != target)
			kakashi.func_70624_b(target);
		updateKakashiBossBar(world, kakashi);
	}

	private static boolean hasLivingKakashiParticipant(ServerWorld world, @Nullable UUID excludedPlayerId) {
		if (world == null)
			return false;
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (excludedPlayerId != null && excludedPlayerId.equals(player.func_110124_au()))
				continue;
			if (isLivingKakashiParticipant(player, world, KAKASHI_POS))
				return true;
		}
		return false;
	}

	private static boolean isLivingKakashiParticipant(@Nullable ServerPlayerEntity player, ServerWorld world,
			BlockPos encounterPos) {
		return player != null && player.field_70170_p == world && player.func_70089_S() && !player.func_175149_v()
				&& isActiveTracked(player, "iceeramen:sasuke_chidori_training")
				&& squaredDistance(player, encounterPos) <= 96.0 * 96.0;
	}

	private static boolean isLivingKakashiParticipant(@Nullable ServerPlayerEntity player, ServerWorld world,
			Entity kakashi) {
		return player != null && kakashi != null && player.field_70170_p == world && player.func_70089_S()
				&& !player.func_175149_v() && isActiveTracked(player, "iceeramen:sasuke_chidori_training")
				&& player.func_70068_e(kakashi) <= 96.0 * 96.0;
	}

	private static void detachKakashiParticipant(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null)
			return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		UUID actorId = data.getKakashiId();
		// Reconciling here makes the detach act on the current actor even between ticks.
		ShinobiNpcEntity.CustomEntity kakashi = reconcileUniqueActor(overworld, actorId, KAKASHI_POS, 96.0,
				"sasuke_chidori_training_kakashi", "clan_mission_kakashi_training");
		if (kakashi != null) {
			if (!kakashi.func_110124_au().equals(actorId))
				data.setKakashiId(kakashi.func_110124_au());
			// The player's entry in the damage ledger is dropped, and the ledger is written back
			// under the same key.
			CompoundNBT ledger = kakashi.getPersistentData().func_74775_l("clan_mission_damage");
			ledger.func_82580_o(player.func_110124_au().toString());
			kakashi.getPersistentData().func_218657_a("clan_mission_damage", ledger);
		}
		detachKakashiBossViewer(player);
		// The leaving player is excluded because they may still pass the participant check at this
		// moment.
		if (kakashi != null && !hasLivingKakashiParticipant(overworld, player.func_110124_au()))
			removeKakashiActor(data, kakashi);
	}

	private static void detachKakashiBossViewer(ServerPlayerEntity player) {
		// The player is removed from every actor's viewer set, not only the current one.
		for (Map.Entry<UUID, Set<UUID>> entry : KAKASHI_BOSS_VIEWERS.entrySet()) {
			if (!entry.getValue().remove(player.func_110124_au()))
				continue;
			ServerBossInfo bar = KAKASHI_BOSS_BARS.get(entry.getKey());
			if (bar != null)
				bar.func_186761_b(player);
		}
	}

	private static void removeKakashiActor(ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity kakashi) {
		if (data == null || kakashi == null)
			return;
		hideKakashiBossBar(kakashi.func_110124_au());
		if (kakashi.func_110124_au().equals(data.getKakashiId()))
			data.setKakashiId(null);
		kakashi.func_70106_y();
	}

	private static void broadcastKakashiRetrySnapshot(ServerWorld world, String reason) {
		if (world == null)
			return;
		for (ServerPlayerEntity participant : world.func_73046_m().func_184103_al().func_181057_v()) {
			CompoundNBT root = playerRoot(participant);
			if (!"active".equals(mission(root, "iceeramen:sasuke_chidori_training").func_74779_i("state")))
				continue;
			bumpRevision(root);
			savePlayerRoot(participant, root);
			ClanMissionNetwork.sendProgress(participant, createSnapshot(participant));
			requestSnapshot(participant, reason);
		}
	}

	private static void updateKakashiBossBar(ServerWorld world, ShinobiNpcEntity.CustomEntity kakashi) {
		ServerBossInfo bar = KAKASHI_BOSS_BARS.get(kakashi.func_110124_au());
		if (bar == null) {
			bar = new ServerBossInfo(new StringTextComponent("Kakashi's Chidori Training"), BossInfo.Color.PURPLE,
					BossInfo.Overlay.PROGRESS);
			KAKASHI_BOSS_BARS.put(kakashi.func_110124_au(), bar);
		}
		Set<UUID> previousViewers = KAKASHI_BOSS_VIEWERS.computeIfAbsent(kakashi.func_110124_au(), ignored -> new HashSet<>());
		Set<UUID> currentViewers = new HashSet<>();
		bar.func_186758_d(true);
		// Progress is health divided by max health, with max health floored at 1 to avoid dividing
		// by zero. For example, 150 of 300 gives 0.5.
		bar.func_186735_a(MathHelper.func_76131_a(kakashi.func_110143_aJ() / Math.max(1.0F, kakashi.func_110138_aP()), 0.0F, 1.0F));
		for (ServerPlayerEntity player : world.func_217369_A()) {
			boolean show = player.func_70089_S() && !player.func_175149_v()
					&& isActiveTracked(player, "iceeramen:sasuke_chidori_training")
					&& player.func_70068_e(kakashi) <= 96.0 * 96.0;
			if (show) {
				currentViewers.add(player.func_110124_au());
				if (!previousViewers.contains(player.func_110124_au()))
					bar.func_186760_a(player);
			}
		}
		// Viewers who no longer qualify are taken off the bar. Offline viewers cannot be looked up
		// and are simply dropped from the set.
		for (UUID viewerId : new HashSet<>(previousViewers)) {
			if (currentViewers.contains(viewerId))
				continue;
			ServerPlayerEntity viewer = world.func_73046_m().func_184103_al().func_177451_a(viewerId);
			if (viewer != null)
				bar.func_186761_b(viewer);
		}
		// The set is refilled in place so that the map keeps the same instance.
		previousViewers.clear();
		previousViewers.addAll(currentViewers);
	}

	private static void hideKakashiBossBar(UUID actorId) {
		ServerBossInfo bar = KAKASHI_BOSS_BARS.remove(actorId);
		Set<UUID> viewers = KAKASHI_BOSS_VIEWERS.remove(actorId);
		if (bar != null && viewers != null) {
			for (UUID viewerId : viewers) {
				// The bar's player list is copied because players are removed from it during the
				// loop.
				for (ServerPlayerEntity online : new ArrayList<>(bar.func_186757_c()))
					if (viewerId.equals(online.func_110124_au())) bar.func_186761_b(online);
			}
		}
		// The bar is hidden even when no viewer set was recorded.
		if (bar != null) bar.func_186758_d(false);
	}
}
