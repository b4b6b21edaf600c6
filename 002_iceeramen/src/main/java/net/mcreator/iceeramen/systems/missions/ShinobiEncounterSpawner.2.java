package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiEncounterSpawner {

	public static final class MissionActorSpawnRequest {

		private final ServerWorld world;

		private final ServerPlayerEntity owner;

		private final ShinobiNpcTemplate template;

		private final int level;

		private final String encounterType;

		private final UUID missionInstanceId;

		private final String objectiveId;

		private final String actorKey;

		private final String teamId;

		private final int materializationGeneration;

		private final boolean hostile;

		private BlockPos authoredPosition;

		private BlockPos localAnchor;

		private int localSearchRadius = 8;

		private ServerPlayerEntity fallbackParticipant;

		private BlockPos activationAnchor;

		private double activationRadius;

		private int fallbackIndex;

		private int attemptOrdinal = 1;

		private long eligiblePendingTicks;

		private BlockPos escortFollowPreference;

		private Predicate<BlockPos> escortPlacementAllowed;

		/**
		 * This value is the failure reason reported unless relocation sets another one.
		 */
		private String relocationFailure = "no_safe_visible_position";

		public String relocationFailure() { return this.relocationFailure; }

		private long visibilityGrantOrdinal = 1L;

		private String grantedWorkIdentity = "";

		private int remainingAdmissionAttempts;

		private int remainingRayChecks;

		private final List<ServerPlayerEntity> visibilityParticipants = new ArrayList<>();

		private MissionActorSpawnRequest(
			ServerWorld world,
			ServerPlayerEntity owner,
			ShinobiNpcTemplate template,
			int level,
			String encounterType,
			UUID missionInstanceId,
			String objectiveId,
			String actorKey,
			String teamId,
			int materializationGeneration,
			boolean hostile
		) {
			this.world = world;
			this.owner = owner;
			this.template = template;
			this.level = level;
			this.encounterType = normalizedMissionText(encounterType);
			this.missionInstanceId = missionInstanceId;
			this.objectiveId = normalizedMissionText(objectiveId);
			this.actorKey = normalizedMissionText(actorKey);
			this.teamId = normalizedMissionText(teamId);
			this.materializationGeneration = materializationGeneration;
			this.hostile = hostile;
		}

		public MissionActorSpawnRequest withAuthoredPosition(BlockPos position) {
			if (position == null) throw new IllegalArgumentException("Mission actor authored position cannot be null.");
			this.authoredPosition = position.func_185334_h();
			return this;
		}

		public MissionActorSpawnRequest withLocalSearch(BlockPos anchor, int horizontalRadius) {
			if (anchor == null) throw new IllegalArgumentException("Mission actor local-search anchor cannot be null.");
			if (horizontalRadius <= 0) throw new IllegalArgumentException("Mission actor local-search radius must be positive.");
			this.localAnchor = anchor.func_185334_h();
			// The radius is capped at 8 and never widened. For example, 20 becomes 8 and 5 stays
			// 5. Zero or negative values are rejected above.
			this.localSearchRadius = Math.min(8, horizontalRadius);
			return this;
		}

		public MissionActorSpawnRequest withParticipantFallback(
			ServerPlayerEntity participant,
			BlockPos activationAnchor,
			double activationRadius,
			int fallbackIndex
		) {
			if (participant == null || activationAnchor == null) {
				throw new IllegalArgumentException("Mission actor participant fallback requires a participant and activation anchor.");
			}
			// Double.isFinite is needed because NaN fails "<= 0.0" and would slip through; it also
			// rejects infinities, so the radius is always a finite value above zero.
			if (!Double.isFinite(activationRadius) || activationRadius <= 0.0) {
				throw new IllegalArgumentException("Mission actor participant fallback requires a finite positive activation radius.");
			}
			this.fallbackParticipant = participant;
			this.activationAnchor = activationAnchor.func_185334_h();
			this.activationRadius = activationRadius;
			this.fallbackIndex = fallbackIndex;
			addVisibilityParticipant(participant);
			return this;
		}

		public MissionActorSpawnRequest withVisibilityParticipants(
			Iterable<ServerPlayerEntity> participants,
			BlockPos activationAnchor,
			double activationRadius
		) {
			if (participants == null || activationAnchor == null) {
				throw new IllegalArgumentException(
					"Mission actor visibility requires participants and an activation anchor."
				);
			}
			if (!Double.isFinite(activationRadius) || activationRadius <= 0.0) {
				throw new IllegalArgumentException("Mission actor visibility requires a finite positive activation radius.");
			}
			// This replaces any anchor and radius set earlier by withParticipantFallback. An empty
			// iterable, or one with only null entries, still replaces them but adds no
			// participants.
			this.activationAnchor = activationAnchor.func_185334_h();
			this.activationRadius = activationRadius;
			for (ServerPlayerEntity participant : participants) {
				if (participant != null) addVisibilityParticipant(participant);
			}
			return this;
		}

		private void addVisibilityParticipant(ServerPlayerEntity participant) {
			for (ServerPlayerEntity existing : this.visibilityParticipants) {
				// A player already listed, either as the same reference or with an equal
				// func_110124_au value, is skipped, so each player appears at most once.
				if (existing == participant || existing.func_110124_au().equals(participant.func_110124_au())) return;
			}
			this.visibilityParticipants.add(participant);
		}

		/**
		 * There is no range check, and this overwrites the index set by withParticipantFallback or
		 * withEscortCatchUp.
		 */
		public MissionActorSpawnRequest withFallbackIndex(int fallbackIndex) {
			this.fallbackIndex = fallbackIndex;
			return this;
		}

		public MissionActorSpawnRequest withAttemptOrdinal(int attemptOrdinal) {
			if (attemptOrdinal <= 0) {
				throw new IllegalArgumentException("Mission actor attempt ordinal must be positive.");
			}
			this.attemptOrdinal = attemptOrdinal;
			return this;
		}

		public MissionActorSpawnRequest withEligiblePendingTicks(long ticks) {
			// Negative tick counts are clamped to 0.
			this.eligiblePendingTicks = Math.max(0L, ticks);
			return this;
		}

		public MissionActorSpawnRequest withEscortCatchUp(
			ServerPlayerEntity guide,
			BlockPos preferred,
			Predicate<BlockPos> allowed
		) {
			// encounterType was normalized in the constructor, so the escort check compares
			// against the normalized value.
			if (
				this.hostile ||
				!"village_mission_escort".equals(this.encounterType) ||
				guide == null ||
				preferred == null ||
				allowed == null
			) {
				throw new IllegalArgumentException("Escort catch-up requires an allied escort and guide.");
			}
			this.escortFollowPreference = preferred.func_185334_h();
			this.escortPlacementAllowed = allowed;
			// The order here sets the guide's position as the authored position, a fallback with
			// radius 6 and index 0, the guide as visibility participant, and 40 pending ticks. The
			// second add of the guide is dropped by the duplicate check in
			// addVisibilityParticipant.
			return this.withAuthoredPosition(guide.func_233580_cy_())
			.withParticipantFallback(guide, guide.func_233580_cy_(), 6.0D, 0)
			.withVisibilityParticipants(Collections.singletonList(guide), guide.func_233580_cy_(), 6.0D)
			.withEligiblePendingTicks(40L);
		}
	}

	public static ShinobiNpcEntity.CustomEntity spawnMobileNear(
		ServerWorld world,
		ServerPlayerEntity target,
		ShinobiNpcTemplate template,
		int level,
		String encounterType,
		int minimumDistance,
		int maximumDistance,
		Predicate<BlockPos> positionPredicate,
		Consumer<ShinobiNpcEntity.CustomEntity> beforeWorldAdmission
	) {
		requireWorldTarget(world, target, "mobile NPC spawn");
		SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
		// These gates return null instead of throwing, so a disabled or non-singleplayer request
		// ends here before the argument checks below run.
		if (
			!LocalSinglePlayerPolicy.isEnabledFor(target) ||
			!config.enabled.get() ||
			encounterType == null ||
			!encounterType.startsWith("singleplayer_")
		) {
			return null;
		}
		if (encounterType.startsWith("singleplayer_ambient_") && !config.ambientSpawnsEnabled.get()) return null;
		if (encounterType.startsWith("singleplayer_legendary_") && !config.legendaryBossesEnabled.get()) return null;
		if (encounterType.startsWith("singleplayer_boss_") && !config.progressionBossesEnabled.get()) return null;
		// Legendary and boss spawns are skipped while EnhancedClanBossSystem reports an active
		// single-player encounter for this target.
		if (
			(encounterType.startsWith("singleplayer_legendary_") || encounterType.startsWith("singleplayer_boss_")) &&
			EnhancedClanBossSystem.hasActiveSinglePlayerEncounterFor(world.func_73046_m(), target.func_110124_au())
		) {
			return null;
		}
		if (
			template == null || encounterType == null || encounterType.trim().isEmpty()
		) throw new IllegalArgumentException("Mobile NPC spawn requires a template and encounter type.");
		if (
			minimumDistance < 1 || maximumDistance < minimumDistance
		) throw new IllegalArgumentException(
			"Mobile NPC spawn distances are invalid: " + minimumDistance + "-" + maximumDistance + "."
		);
		if (positionPredicate == null || beforeWorldAdmission == null) throw new IllegalArgumentException(
			"Mobile NPC spawn requires a position predicate and initializer."
		);
		if (!canSpawnForTarget(target, template, encounterType)) return null;
		Random rng = target.func_70681_au();
		// The range is inclusive. For example, a distance of 4 to 10 gives nextInt(7), so the
		// radius runs from 4 to 10.
		int distanceRange = maximumDistance - minimumDistance + 1;
		// Up to 24 random columns are tried. The first successful spawn wins, and null is returned
		// when none succeed.
		for (int attempt = 0; attempt < 24; attempt++) {
			double angle = rng.nextDouble() * Math.PI * 2.0D;
			int radius = minimumDistance + rng.nextInt(distanceRange);
			// Rounding the offsets can put the column up to about one block off the chosen radius.
			int x = target.func_233580_cy_().func_177958_n() + (int) Math.round(Math.cos(angle) * radius);
			int z = target.func_233580_cy_().func_177952_p() + (int) Math.round(Math.sin(angle) * radius);
			ShinobiNpcEntity.CustomEntity spawned = trySpawnMobileInColumnNearTarget(
				world,
				target,
				template,
				level,
				encounterType,
				x,
				z,
				positionPredicate,
				beforeWorldAdmission
			);
			if (spawned != null) return spawned;
		}
		return null;
	}

	public static ShinobiNpcEntity.CustomEntity spawnForCommand(
		ServerWorld world,
		ServerPlayerEntity target,
		ShinobiNpcTemplate template,
		int level,
		String encounterType
	) {
		// Command spawns skip the single-player policy and config gates applied in
		// spawnMobileNear.
		requireCommandSpawnRequest(world, target, template, "command NPC spawn");
		if (!canSpawnForTarget(target, template, encounterType)) return null;
		// Forward-biased forced spawn: 3-9 blocks ahead with slight side offsets.
		Vector3d look = target.func_70040_Z();
		double lx = look.field_72450_a;
		double lz = look.field_72449_c;
		double len = Math.sqrt(lx * lx + lz * lz);
		// A look vector that is nearly vertical has almost no horizontal length, so the direction
		// is derived from the yaw instead.
		if (len < 0.01) {
			float yaw = target.field_70177_z * ((float)Math.PI / 180F);
			lx = -MathHelper.func_76126_a(yaw);
			lz = MathHelper.func_76134_b(yaw);
			len = Math.sqrt(lx * lx + lz * lz);
		}
		// The floor of 0.01 keeps the divisor above zero.
		lx /= Math.max(0.01, len);
		lz /= Math.max(0.01, len);
		// Perpendicular on XZ plane.
		double sideX = -lz;
		double sideZ = lx;
		// Columns are tried nearest first, from 3 to 9 blocks out, and centred before sideways at
		// each distance. That gives 7 × 5 = 35 candidates at most.
		int[] sideOffsets = new int[] { 0, 1, -1, 2, -2 };
		for (int distance = 3; distance <= 9; distance++) {
			for (int side : sideOffsets) {
				int x = MathHelper.func_76128_c(target.func_226277_ct_() + lx * distance + sideX * side);
				int z = MathHelper.func_76128_c(target.func_226281_cx_() + lz * distance + sideZ * side);
				ShinobiNpcEntity.CustomEntity spawned = trySpawnInColumnNearTarget(
					world,
					target,
					template,
					level,
					encounterType,
					x,
					z
				);
				if (spawned != null) return spawned;
			}
		}
		return null;
	}

	private static void tickDedicatedSpawnsForPlayer(ServerWorld world, ServerPlayerEntity player) {
		boolean scheduleEligible;
		try (IceeServerDiagnostics.Scope admission = IceeServerDiagnostics.begin("npc.encounter.player_schedule.admission", 1L, world)) {
			scheduleEligible = player != null && !player.func_175149_v() && !player.func_184812_l_() && player.func_70089_S();
		}
		if (!scheduleEligible) return;
		boolean pvpMatch;
		// The gates are checked in order, and the first one that matches decides which owned NPCs
		// are cleaned up before returning. For example, a player in a PvP match gets PvP cleanup
		// even if a tutorial is also active.
		try (IceeServerDiagnostics.Scope gate = IceeServerDiagnostics.begin("npc.encounter.player_schedule.state_gate", 1L, "pvp_match")) {
			pvpMatch = ShinobiPvpArenaSystem.isInMatch(player);
		}
		if (pvpMatch) {
			cleanupOwnedNpcs(world, player);
			return;
		}

		boolean tutorialActive;
		try (IceeServerDiagnostics.Scope gate = IceeServerDiagnostics.begin("npc.encounter.player_schedule.state_gate", 1L, "tutorial")) {
			tutorialActive = ShinobiTutorialSystem.isActive(player);
		}
		if (tutorialActive) {
			cleanupOwnedNonTutorialNpcs(world, player);
			return;
		}

		boolean geninExamActive;
		try (IceeServerDiagnostics.Scope gate = IceeServerDiagnostics.begin("npc.encounter.player_schedule.state_gate", 1L, "genin_exam")) {
			geninExamActive = GeninExamStorySystem.isIrukaFightActive(player);
		}
		if (geninExamActive) {
			cleanupOwnedNonExamNpcs(world, player);
			return;
		}

		boolean chuninExamActive;
		try (IceeServerDiagnostics.Scope gate = IceeServerDiagnostics.begin("npc.encounter.player_schedule.state_gate", 1L, "chunin_finals")) {
			chuninExamActive = ChuninExamStorySystem.isFinalsFightActive(player);
		}
		if (chuninExamActive) {
			cleanupOwnedNonExamNpcs(world, player);
			return;
		}

		boolean joninTrialActive;
		try (IceeServerDiagnostics.Scope gate = IceeServerDiagnostics.begin("npc.encounter.player_schedule.state_gate", 1L, "jonin_trial")) {
			joninTrialActive = JoninTrialStorySystem.shouldBlockAmbientSpawns(player);
		}
		if (joninTrialActive) {
			cleanupOwnedNonExamNpcs(world, player);
			return;
		}

		// While Forest of Death spawns are active, switch to forest-specialized spawning.
		boolean forestModeActive;
		try (IceeServerDiagnostics.Scope gate = IceeServerDiagnostics.begin("npc.encounter.player_schedule.state_gate", 1L, "forest_mode")) {
			forestModeActive = ChuninExamStorySystem.shouldUseForestSpawns(player);
		}
		if (forestModeActive) {
			cleanupOwnedNonForestNpcs(world, player);
			try (IceeServerDiagnostics.Scope spawn = IceeServerDiagnostics.begin("npc.encounter.player_schedule.forest_spawn", 1L, world)) {
				trySpawnForestForPlayer(world, player);
			}
			return;
		}
		// When no gate applies, only forest NPCs are removed and nothing is spawned here.
		cleanupOwnedForestNpcs(world, player);
	}

	private static void trySpawnForestForPlayer(ServerWorld world, ServerPlayerEntity player) {
		int currentForest = countOwnedForest(world, player);
		// At most three owned forest NPCs per player.
		int targetCap = 3;
		if (currentForest >= targetCap) return;
		// Each call continues with roughly a 42% chance.
		if (player.func_70681_au().nextDouble() > 0.42) return;

		int room = Math.max(0, targetCap - currentForest);
		// A team needs room for at least two NPCs and passes a 38% roll. For example, with one
		// forest NPC already owned the room is 2, so a team has two members.
		boolean teamSpawn = room > 1 && player.func_70681_au().nextDouble() < 0.38;
		int count = teamSpawn ? Math.min(3, room) : 1;
		// Solo spawns use an empty village and pick from the whole forest pool instead.
		String village = teamSpawn ? ShinobiNpcTemplateRegistry.randomForestVillage(player.func_70681_au()) : "";
		String teamId = UUID.randomUUID().toString();
		// The level is the player's level plus 2, with a minimum of 15. For example, 20 gives 22
		// and 5 gives 15.
		int level = Math.max(15, ProgressionSystem.getLevel(player) + 2);

		for (int i = 0; i < count; i++) {
			ShinobiNpcTemplate template = teamSpawn
				? ShinobiNpcTemplateRegistry.randomForestOfDeathForVillage(village, player.func_70681_au())
				: ShinobiNpcTemplateRegistry.randomForestOfDeath(player.func_70681_au());
			ShinobiNpcEntity.CustomEntity spawned = spawnForestNear(world, player, template, level, teamId, i);
			if (spawned != null) spawned.func_70624_b(player);
		}
	}

	private static ShinobiNpcEntity.CustomEntity spawnForestNear(
		ServerWorld world,
		ServerPlayerEntity target,
		ShinobiNpcTemplate template,
		int level,
		String teamId,
		int teamIndex
	) {
		// Missing inputs return null rather than throwing, unlike the public spawn entry points.
		if (world == null || target == null || template == null) return null;
		Random rng = target.func_70681_au();
		for (int attempt = 0; attempt < 24; attempt++) {
			double angle = rng.nextDouble() * Math.PI * 2.0D;
			// The radius runs from 28 to 51 blocks, because nextInt(24) yields 0 to 23.
			int radius = 28 + rng.nextInt(Math.max(1, 24));
			int baseX = target.func_233580_cy_().func_177958_n() + (int) Math.round(Math.cos(angle) * radius);
			int baseZ = target.func_233580_cy_().func_177952_p() + (int) Math.round(Math.sin(angle) * radius);
			// Team members are spread around each random base column. Index 0 sits at x-2, z+1;
			// index 1 at x, z-1; index 2 at x+2, z+1.
			int offset = teamIndex - 1;
			int x = baseX + offset * 2;
			int z = baseZ + (teamIndex % 2 == 0 ? 1 : -1);
			// A column outside the Forest of Death still uses up one of the 24 attempts.
			if (!ChuninExamStorySystem.isInsideForestOfDeathPosition(world, x + 0.5D, z + 0.5D)) continue;
			ShinobiNpcEntity.CustomEntity spawned = trySpawnInColumnNearTarget(
				world,
				target,
				template,
				level,
				"chunin_forest",
				x,
				z
			);
			if (spawned != null) {
				spawned.setEncounterTeamId(teamId);
				spawned.func_70624_b(target);
				return spawned;
			}
		}
		return null;
	}

	public static ShinobiNpcEntity.CustomEntity spawnMissionActor(
		ServerWorld world,
		ServerPlayerEntity owner,
		ShinobiNpcTemplate template,
		int level,
		String encounterType,
		BlockPos requestedPosition,
		boolean hostile
	) {
		requireSpawnRequest(world, owner, template, "mission actor spawn");
		if (requestedPosition == null) {
			throw new IllegalArgumentException("Mission actor spawn requires a position.");
		}
		return trySpawnMissionActorAtPositions(
			world,
			owner,
			template,
			level,
			encounterType,
			safeMissionPositions(world, requestedPosition, 4),
			hostile
		);
	}

	public static ShinobiNpcEntity.CustomEntity spawnMissionActorNearAnchor(
		ServerWorld world,
		ServerPlayerEntity owner,
		ShinobiNpcTemplate template,
		int level,
		String encounterType,
		BlockPos anchor,
		BlockPos preferredPosition,
		boolean hostile
	) {
		requireSpawnRequest(world, owner, template, "derived mission actor spawn");
		if (anchor == null || preferredPosition == null) {
			throw new IllegalArgumentException("Derived mission actor spawn requires an anchor and preferred position.");
		}
		return trySpawnMissionActorAtPositions(
			world,
			owner,
			template,
			level,
			encounterType,
			derivedMissionSpawnPositions(world, anchor, preferredPosition, 8),
			hostile
		);
	}

	/**
	 * This is the only way to create a request, because the constructor is private. The
	 * with-methods then change the request in place and return it for chaining.
	 */
	public static MissionActorSpawnRequest missionActorRequest(
		ServerWorld world,
		ServerPlayerEntity owner,
		ShinobiNpcTemplate template,
		int level,
		String encounterType,
		UUID missionInstanceId,
		String objectiveId,
		String actorKey,
		String teamId,
		int materializationGeneration,
		boolean hostile
	) {
		return new MissionActorSpawnRequest(
			world,
			owner,
			template,
			level,
			encounterType,
			missionInstanceId,
			objectiveId,
			actorKey,
			teamId,
			materializationGeneration,
			hostile
		);
	}

}
