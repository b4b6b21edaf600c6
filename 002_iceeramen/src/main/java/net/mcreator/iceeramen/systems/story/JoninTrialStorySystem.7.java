package net.mcreator.iceeramen.systems.story;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JoninTrialStorySystem {
	/**
	 * These are route-progress fractions, one per escort ambush. The array length is also the
	 * ambush total and the width of the ambush bitmask.
	 */
	private static final double[] RESCUE_ESCORT_AMBUSH_PROGRESS = { 0.25D, 0.50D, 0.75D };
	private static final double[][] RESCUE_TRAPS = { { -1490.0D, 51.0D, 35.0D }, { -1512.0D, 51.0D, 27.0D },
			{ -1500.0D, 51.0D, 43.0D } };

	private static final ItemDefinition[] ELITE_DROPS = {
			ITEMS[2], ITEMS[3], ITEMS[4] };
	private static final Map<UUID, Map<UUID, Float>> CAPTAIN_DAMAGE = new HashMap<>();
	private static final Map<UUID, Map<UUID, Long>> CAPTAIN_DAMAGE_TICKS = new HashMap<>();
	/**
	 * The map is weak on the world, so a world that is no longer referenced drops its captain
	 * state without explicit cleanup.
	 */
	private static final Map<ServerWorld, CaptainRuntimeState> CAPTAIN_RUNTIME = new WeakHashMap<>();

	private static final class CaptainRuntimeState {
		@Nullable
		private UUID captainUuid;
		private final Set<UUID> minionUuids = new HashSet<>();
		/**
		 * Long.MIN_VALUE makes every "now >= next" check pass, so the first check runs
		 * immediately.
		 */
		private long lastLifecycleTick = Long.MIN_VALUE;
		private long lastCaptainFallbackScanTick = Long.MIN_VALUE;
		private long nextCaptainFallbackScanTick = Long.MIN_VALUE;
		private long nextMinionReconcileTick = Long.MIN_VALUE;
	}

	private static List<ShinobiNpcEntity.CustomEntity> resolveCaptainMinions(ServerWorld world,
			ShinobiNpcEntity.CustomEntity captain,
			CaptainRuntimeState runtime) {
		List<ShinobiNpcEntity.CustomEntity> resolved = new ArrayList<>();
		if (world == null || captain == null || runtime == null) {
			return resolved;
		}

		AxisAlignedBB activeBox = new AxisAlignedBB(captain.func_233580_cy_()).func_186662_g(128.0D);
		Iterator<UUID> minionIterator = runtime.minionUuids.iterator();
		while (minionIterator.hasNext()) {
			UUID minionUuid = minionIterator.next();
			Entity entity = world.func_217461_a(minionUuid);
			// Removal goes through the iterator so the tracked set can shrink during the loop.
			// Dead or no-longer-matching entities are dropped from tracking.
			if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !isEliteMinion((ShinobiNpcEntity.CustomEntity) entity)) {
				minionIterator.remove();
				continue;
			}
			ShinobiNpcEntity.CustomEntity minion = (ShinobiNpcEntity.CustomEntity) entity;
			// Minions more than 128 blocks outside the captain's block position stop being
			// tracked.
			if (!activeBox.func_72326_a(minion.func_174813_aQ())) {
				minionIterator.remove();
				continue;
			}
			resolved.add(minion);
		}

		// Periodically pick up minions that are in range but not yet tracked.
		long now = world.func_82737_E();
		// Rescans run at most every 100 ticks, and only once phase two is flagged or some minion
		// is already tracked. add() returns false for UUIDs already tracked, so no minion is
		// listed twice.
		if (now >= runtime.nextMinionReconcileTick
				&& (captain.getPersistentData().func_74767_n("jonin_captain_phase_two") || !runtime.minionUuids.isEmpty())) {
			runtime.nextMinionReconcileTick = now + 100L;
			for (ShinobiNpcEntity.CustomEntity minion : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, activeBox)) {
				if (isEliteMinion(minion) && runtime.minionUuids.add(minion.func_110124_au())) {
					resolved.add(minion);
				}
			}
		}

		return resolved;
	}

	private static boolean isEliteMinion(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null
				&& npc.func_70089_S()
				&& "jonin_captain_minion".equals(npc.getTemplateId())
				&& "jonin_elite_minion".equals(npc.getEncounterType());
	}

	private static void cleanupSharedCaptainIfUnused(ServerWorld world) {
		if (world == null || world.func_73046_m() == null) {
			return;
		}

		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
			// Cleanup is skipped while any hunt-stage player is within 128 blocks (16384 = 128²)
			// of the captain area.
			if (isEliteCandidate(player) && distanceSq(player, -1782.0D, -729.0D) <= 16384.0D) {
				return;
			}
		}

		CaptainRuntimeState runtime = captainRuntime(world);
		ShinobiNpcEntity.CustomEntity captain = findCaptain(world, runtime, true);
		if (captain != null) {
			CAPTAIN_DAMAGE.remove(captain.func_110124_au());
			CAPTAIN_DAMAGE_TICKS.remove(captain.func_110124_au());
			captain.func_70106_y();
		}
		// Every elite minion in the search box is removed, not just tracked ones.
		for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, captainSearchBox())) {
			if (isEliteMinion(npc)) {
				npc.func_70106_y();
			}
		}
		// Dropping the runtime makes the next lookup start from fresh state.
		CAPTAIN_RUNTIME.remove(world);
	}

	private static void completeCaptainKill(ShinobiNpcEntity.CustomEntity npc) {
		if (!(npc.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		CaptainRuntimeState runtime = CAPTAIN_RUNTIME.get(world);
		// Runtime is reset only when the killed NPC is the captain being tracked.
		if (runtime != null && npc.func_110124_au().equals(runtime.captainUuid)) {
			runtime.captainUuid = null;
			runtime.minionUuids.clear();
			runtime.nextCaptainFallbackScanTick = Long.MIN_VALUE;
			runtime.nextMinionReconcileTick = Long.MIN_VALUE;
		}

		// The damage map is removed before drops are awarded, so a repeat call for the same
		// captain finds no entry and grants nothing.
		Map<UUID, Float> damage = CAPTAIN_DAMAGE.remove(npc.func_110124_au());
		CAPTAIN_DAMAGE_TICKS.remove(npc.func_110124_au());
		if (damage == null || damage.isEmpty()) {
			return;
		}

		// Only players who dealt at least a tenth of the captain's max health roll for drops.
		float required = npc.func_110138_aP() * 0.1F;
		for (Map.Entry<UUID, Float> entry : damage.entrySet()) {
			if (entry.getValue() == null || entry.getValue() < required) {
				continue;
			}
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(entry.getKey());
			if (player == null || !isEliteCandidate(player)) {
				continue;
			}
			CompoundNBT root = getStoryRoot(player);
			CompoundNBT trial = getTrial(root);
			boolean changed = false;
			for (ItemDefinition item : ELITE_DROPS) {
				// Only items the player lacks are rolled, each independently. A chance of 1.0 or
				// more always drops.
				if (getItemCount(trial, item) <= 0 && player.func_70681_au().nextDouble() <= item.chance) {
					trial.func_74768_a(item.key, 1);
					changed = true;
					IceeMenuNetwork.sendDropNotification(player, item.label, "Missing-Nin Captain", "Story", -1590174, 1);
				}
			}
			// This is checked even when nothing new dropped, so a player already holding all drops
			// is set ready again and sent a snapshot.
			if (hasAllEliteDrops(trial)) {
				setStage(trial, "ELITE_TURN_IN_READY");
				changed = true;
			}
			if (changed) {
				// The updated trial is stored back under "jonin_trial" before the snapshot is
				// sent.
				root.func_218657_a("jonin_trial", trial);
				IceeMenuNetwork.sendSnapshot(player, false);
			}
		}
	}

	private static void grantItem(ServerPlayerEntity player, CompoundNBT trial, ItemDefinition item, String sourceName) {
		// Granting is a no-op when the item is already held, since counts are capped at 1.
		if (player == null || trial == null || item == null || getItemCount(trial, item) > 0) {
			return;
		}
		trial.func_74768_a(item.key, 1);
		IceeMenuNetwork.sendDropNotification(player, item.label, sourceName, "Story", -1590174, 1);
	}

	private static boolean isEliteCandidate(ServerPlayerEntity player) {
		// Client-side worlds never qualify.
		if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
			return false;
		}
		CompoundNBT trial = getTrial(getStoryRoot(player));
		String stage = normalizeStage(trial.func_74779_i("stage"));
		return "ELITE_HUNT".equals(stage) || "ELITE_TURN_IN_READY".equals(stage);
	}

	private static boolean isValidCaptainTarget(@Nullable ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity captain) {
		if (player == null || captain == null || player.field_70170_p != captain.field_70170_p || !player.func_70089_S()
				|| player.func_184812_l_() || player.func_175149_v()) {
			return false;
		}
		double searchRadiusSq = 16384.0D;
		if (distanceSq(player, -1782.0D, -729.0D) > searchRadiusSq
				|| player.func_70068_e(captain) > searchRadiusSq) {
			return false;
		}
		CompoundNBT trial = getTrial(getStoryRoot(player));
		// Hunt-stage players always qualify. Others qualify only if they damaged this captain
		// within the last 600 ticks.
		if ("ELITE_HUNT".equals(normalizeStage(trial.func_74779_i("stage")))) {
			return true;
		}
		return hasRecentCaptainAggro(player, captain);
	}

	private static boolean hasRecentCaptainAggro(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity captain) {
		if (player == null || captain == null || captain.field_70170_p == null) {
			return false;
		}
		Map<UUID, Long> damageTicks = CAPTAIN_DAMAGE_TICKS.get(captain.func_110124_au());
		if (damageTicks == null) {
			return false;
		}
		Long lastDamageTick = damageTicks.get(player.func_110124_au());
		return lastDamageTick != null
				&& captain.field_70170_p.func_82737_E() - lastDamageTick <= 600L;
	}

	private static ServerPlayerEntity resolveResponsiblePlayer(DamageSource source, ServerWorld world) {
		if (source == null || world == null) {
			return null;
		}
		ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), world);
		if (player == null) {
			// This falls back to the direct source when the true source resolves to no player.
			player = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
		}
		return player;
	}

	private static ServerPlayerEntity ownerOf(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		UUID ownerId = npc.getOwnerUUID();
		return ownerId == null ? null : ((ServerWorld) npc.field_70170_p).func_73046_m().func_184103_al().func_177451_a(ownerId);
	}

	private static boolean isEliteCaptain(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null
				&& "jonin_missing_nin_captain".equals(npc.getTemplateId())
				&& "jonin_elite_captain".equals(npc.getEncounterType());
	}

	private static boolean isEliteCaptainAreaActive(ServerPlayerEntity player, String stage) {
		return player != null
				&& "ELITE_HUNT".equals(stage)
				&& distanceSq(player, -1782.0D, -729.0D) <= 96.0D * 96.0D;
	}

	private static boolean isLeadershipEnemy(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "jonin_leadership_ambush".equals(npc.getEncounterType());
	}

	private static boolean isOpposedJoninPair(ShinobiNpcEntity.CustomEntity source, ShinobiNpcEntity.CustomEntity target) {
		String sourceEncounter = source.getEncounterType();
		String targetEncounter = target.getEncounterType();
		// The pairing is symmetric: either entity may be the attacker.
		if (("jonin_rescue_comrade".equals(sourceEncounter)
				&& ("jonin_rescue_guard".equals(targetEncounter) || "jonin_rescue_tracker".equals(targetEncounter)))
				|| ("jonin_rescue_comrade".equals(targetEncounter)
						&& ("jonin_rescue_guard".equals(sourceEncounter) || "jonin_rescue_tracker".equals(sourceEncounter)))) {
			return true;
		}
		return ("jonin_leadership_trainee".equals(sourceEncounter) && "jonin_leadership_ambush".equals(targetEncounter))
				|| ("jonin_leadership_trainee".equals(targetEncounter) && "jonin_leadership_ambush".equals(sourceEncounter));
	}

	private static boolean isPlayerControlledSource(Entity source, Entity context) {
		if (source instanceof PlayerEntity) {
			return true;
		}
		World world = context == null ? null : context.field_70170_p;
		return world instanceof ServerWorld && source != null
				&& ShinobiPartyRelations.resolveResponsiblePlayer(source, (ServerWorld) world) != null;
	}

	private static boolean isJoninEncounterType(String encounterType) {
		return "jonin_investigation".equals(encounterType)
				|| "jonin_rescue_comrade".equals(encounterType)
				|| "jonin_rescue_guard".equals(encounterType)
				|| "jonin_rescue_tracker".equals(encounterType)
				|| "jonin_elite_captain".equals(encounterType)
				|| "jonin_elite_minion".equals(encounterType)
				|| "jonin_leadership_trainee".equals(encounterType)
				|| "jonin_leadership_ambush".equals(encounterType);
	}

	private static boolean isStoryTemplateId(String id) {
		return "jonin_injured_leaf_shinobi".equals(id)
				|| "jonin_rescue_leaf_comrade".equals(id)
				|| "jonin_rescue_guard".equals(id)
				|| "jonin_rescue_guard_meizu".equals(id)
				|| "jonin_rescue_guard_nara".equals(id)
				|| "jonin_rescue_guard_water".equals(id)
				|| "jonin_rescue_guard_fire".equals(id)
				|| "jonin_rescue_tracker".equals(id)
				|| "jonin_rescue_tracker_wind".equals(id)
				|| "jonin_rescue_tracker_aburame".equals(id)
				|| "jonin_missing_nin_captain".equals(id)
				|| "jonin_captain_minion".equals(id)
				|| "jonin_trial_trainee".equals(id)
				|| "jonin_ambush_striker".equals(id)
				|| "jonin_ambush_controller".equals(id)
				|| "jonin_ambush_kg_user".equals(id);
	}

	private static boolean isEligible(ServerPlayerEntity player) {
		return player != null
				&& ProgressionSystem.getLevel(player) >= 25
				&& "CHUNIN".equals(getStoryRoot(player).func_74779_i("story_rank"))
				&& StoryRankAuthority.legacyExamOpen(player, StoryRankAuthority.LegacyExam.JONIN);
	}

	private static int getRescueRestartRemainingTicks(ServerPlayerEntity player, CompoundNBT trial) {
		if (player == null || player.field_70170_p == null || trial == null || !trial.func_74764_b("rescue_restart_at")) {
			return 0;
		}
		// Once the stored tick has passed, this returns 0 instead of a negative value.
		return Math.max(0, (int) (trial.func_74763_f("rescue_restart_at") - player.field_70170_p.func_82737_E()));
	}

	private static void cleanupOwnedRescueNpcs(ServerPlayerEntity player) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class,
				new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(192.0D))) {
			if (player.func_110124_au().equals(npc.getOwnerUUID()) && ("jonin_rescue_comrade".equals(npc.getEncounterType())
					|| "jonin_rescue_guard".equals(npc.getEncounterType()) || "jonin_rescue_tracker".equals(npc.getEncounterType()))) {
				npc.func_70106_y();
			}
		}
	}

	private static int getRescueSceneRetryRemainingTicks(ServerPlayerEntity player, CompoundNBT trial) {
		if (player == null || player.field_70170_p == null || trial == null || !trial.func_74764_b("rescue_scene_retry_at")) {
			return 0;
		}
		return Math.max(0, (int) (trial.func_74763_f("rescue_scene_retry_at") - player.field_70170_p.func_82737_E()));
	}

	private static boolean hasAllEliteDrops(CompoundNBT trial) {
		for (ItemDefinition item : ELITE_DROPS) {
			if (getItemCount(trial, item) <= 0) {
				return false;
			}
		}
		return true;
	}

	private static int getItemCount(CompoundNBT trial, ItemDefinition item) {
		// The count is a presence flag clamped to 0 or 1, so stray stored values such as 5 or -2
		// read as 1 or 0.
		return trial == null || item == null ? 0 : Math.max(0, Math.min(1, trial.func_74762_e(item.key)));
	}

	private static ItemDefinition getItem(String key) {
		for (ItemDefinition item : ITEMS) {
			if (item.key.equals(key)) {
				return item;
			}
		}
		return null;
	}

	private static boolean isNearCurrentClue(ServerPlayerEntity player, CompoundNBT trial) {
		return isNearClue(player, currentClue(trial));
	}

	private static boolean isNearClue(Entity entity, ClueDefinition clue) {
		double radius = clue == null ? 4.0D : Math.max(1.0D, clue.radius);
		// Only the overworld counts, distance is horizontal, and a null clue is never near. The
		// radius is at least 1.
		return entity != null && clue != null && World.field_234918_g_.equals(entity.field_70170_p.func_234923_W_()) && distanceSq(entity, clue.x, clue.z) <= radius * radius;
	}

	private static ClueDefinition currentClue(CompoundNBT trial) {
		// Out-of-range stored indices clamp to the first or last clue. CLUES must not be empty.
		return CLUES[Math.max(0, Math.min(CLUES.length - 1, getClueIndex(trial)))];
	}

	private static int getClueIndex(CompoundNBT trial) {
		return trial == null ? 0 : Math.max(0, Math.min(CLUES.length - 1, trial.func_74762_e("clue_index")));
	}

	private static double distanceSq(Entity entity, double x, double z) {
		if (entity == null) {
			// A null entity is treated as infinitely far, so every range check fails.
			return Double.MAX_VALUE;
		}
		return squared(entity.func_226277_ct_() - x, entity.func_226281_cx_() - z);
	}

	private static double squared(double x, double z) {
		return x * x + z * z;
	}

	private static final class ClueDefinition {
		private final String id;
		private final String label;
		private final double x;
		private final double y;
		private final double z;
		private final double radius;
		private final String discoveryText;

		private ClueDefinition(String id, String label, double x, double y, double z, double radius, String discoveryText) {
			this.id = id;
			this.label = label;
			this.x = x;
			this.y = y;
			this.z = z;
			this.radius = radius;
			this.discoveryText = discoveryText;
		}
	}

	private static final class ItemDefinition {
		private final String key;
		private final String label;
		private final double chance;

		private ItemDefinition(String key, String label, double chance) {
			this.key = key;
			this.label = label;
			this.chance = chance;
		}
	}

	private static void resetRescueEscortAmbushes(CompoundNBT trial) {
		if (trial == null) {
			return;
		}
		trial.func_74768_a("rescue_escort_ambush_mask", 0);
		trial.func_74768_a("rescue_escort_ambush_total", RESCUE_ESCORT_AMBUSH_PROGRESS.length);
	}

	/**
	 * Throws if the trial is null, if the version tag is not numeric (type 99 matches any numeric
	 * tag), or if the version is outside 0..1. Returns true only when an active rescue was reset.
	 * It always finishes by stamping version 1, so a second call returns false.
	 */
	static boolean migrateRescueLocationState(CompoundNBT trial) {
		if (trial == null) {
			throw new IllegalArgumentException("Rescue location migration requires trial data.");
		}
		if (trial.func_74764_b("rescue_location_version") && !trial.func_150297_b("rescue_location_version", 99)) {
			throw new IllegalStateException("Saved rescue location version must be numeric.");
		}

		// A missing version tag reads as 0, so unversioned data is migrated as version 0.
		int storedVersion = trial.func_74762_e("rescue_location_version");
		if (storedVersion < 0 || storedVersion > 1) {
			throw new IllegalStateException(
					"Unsupported rescue location version: " + storedVersion + ".");
		}
		if (storedVersion == 1) {
			return false;
		}

		// Version 0 data: an active rescue is sent back to the travel stage with its scene state cleared.
		boolean restartActiveEncounter =
				"RESCUE_ACTIVE".equals(normalizeStage(trial.func_74779_i("stage")));
		if (restartActiveEncounter) {
			setStage(trial, "RESCUE_TRAVEL");
			trial.func_74757_a("rescue_scene_spawned", false);
			trial.func_82580_o("rescue_restart_at");
			trial.func_82580_o("rescue_scene_retry_at");
			trial.func_74768_a("rescue_freed", 0);
			trial.func_74768_a("rescue_alive", 0);
			resetRescueEscortAmbushes(trial);
			// The number of trap cooldown keys cleared follows RESCUE_TRAPS.length. Adding a trap
			// adds a key here.
			for (int i = 0; i < RESCUE_TRAPS.length; i++) {
				trial.func_82580_o("rescue_trap_" + i + "_until");
			}
		}
		trial.func_74768_a("rescue_location_version", 1);
		return restartActiveEncounter;
	}

	private static int rescueEscortAmbushesDone(CompoundNBT trial) {
		if (trial == null) {
			return 0;
		}
		// The count is capped at 30 so that 1 << total stays a positive int. With the three
		// progress marks, total is 3 and maskLimit is 7 (binary 111).
		int total = Math.max(0, Math.min(30, RESCUE_ESCORT_AMBUSH_PROGRESS.length));
		int maskLimit = total <= 0 ? 0 : (1 << total) - 1;
		// Mask bits above the route's ambush count are ignored. For example, a stored mask of
		// binary 1011 is ANDed with 7 to give 011, so 2 ambushes count as done.
		return Integer.bitCount(trial.func_74762_e("rescue_escort_ambush_mask") & maskLimit);
	}

	private static double rescueEscortRouteProgress(Entity entity) {
		if (entity == null) {
			return 0.0D;
		}
		return rescueEscortRouteProgress(entity.func_226277_ct_(), entity.func_226281_cx_());
	}

	// Projects the position onto the escort route and clamps the result to [0, 1].
	static double rescueEscortRouteProgress(double x, double z) {
		double routeX = 853.0D;
		double routeZ = -1264.0D;
		double routeLengthSq = squared(routeX, routeZ);
		// This guards the division in case the route vector is set to zero length.
		if (routeLengthSq <= 0.001D) {
			return 0.0D;
		}
		double playerX = x + 1501.0D;
		double playerZ = z - 30.0D;
		return MathHelper.func_151237_a((playerX * routeX + playerZ * routeZ) / routeLengthSq, 0.0D, 1.0D);
	}
}
