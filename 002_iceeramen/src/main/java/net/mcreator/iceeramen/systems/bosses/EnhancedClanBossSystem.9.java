package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanBossSystem {
	// Vertical offsets tried around each candidate column, nearest first.
	private static final int[] SPAWN_Y_OFFSETS = {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6};

	/**
	 * Agreement check between saved state and actor on single-player ownership. An unmarked actor
	 * agrees only when no owner is saved. A marked actor must carry an owner and this site's
	 * active encounter id. If the state has no owner yet, it adopts the actor's owner, so this
	 * call can change the state.
	 */
	private static boolean reconcileSinglePlayerOwner(EnhancedClanBossSavedData.SiteState state,
			ShinobiNpcEntity.CustomEntity boss) {
		if (state == null || boss == null || !state.hasActiveEncounter())
			return false;
		UUID savedOwner = state.getSinglePlayerOwnerId();
		boolean marked = SinglePlayerEncounterMarkers.isPersistentBoss(boss);
		if (!marked)
			return savedOwner == null;
		UUID actorOwner = boss.getOwnerUUID();
		UUID actorEncounter = SinglePlayerEncounterMarkers.encounterId(boss);
		if (actorOwner == null || actorEncounter == null || !actorEncounter.equals(state.getActiveEncounterId())) {
			return false;
		}
		if (savedOwner == null) {
			state.markSinglePlayerEncounter(actorOwner);
			return true;
		}
		return savedOwner.equals(actorOwner);
	}

	private static void ensureEncounterTags(ShinobiNpcEntity.CustomEntity boss,
			EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site) {
		UUID encounterId = state.getActiveEncounterId();
		if (encounterId == null)
			return;
		writeEncounterTags(boss, site, encounterId, state.getActiveVariantIndex(),
				state.getLockedLevel(), state.getLockedPlayerCount(), state.getEffectiveHealthMultiplier(),
				state.getEncounterRulesVersion(), state.getLockedEffectiveHealthUnits(),
				state.getPhase(), state.getActiveSinceTick(), state.getActiveDimensionId(),
				activeOrigin(state, site));
		// Legacy-rules encounters carry no contribution mirror on the actor.
		if (!state.isLegacyRulesEncounter())
			writeContributionMirror(boss, state);
	}

	private static void writeContributionMirror(ShinobiNpcEntity.CustomEntity boss,
			EnhancedClanBossSavedData.SiteState state) {
		if (boss == null || state == null || state.isLegacyRulesEncounter())
			return;
		CompoundNBT mirror = new CompoundNBT();
		state.writeContributionMirror(mirror);
		boss.getPersistentData().func_218657_a("iceeramen_persistent_boss_contribution", mirror);
	}

	/**
	 * Returns true for null or legacy encounters because there is nothing to restore. A missing
	 * mirror counts as a failure. Any runtime failure disables the site for validation and returns
	 * false instead of propagating.
	 */
	private static boolean restoreActorContributionMirror(ShinobiNpcEntity.CustomEntity boss,
			EnhancedClanBossSavedData.SiteState state) {
		if (boss == null || state == null || state.isLegacyRulesEncounter())
			return true;
		try {
			CompoundNBT tags = boss.getPersistentData();
			// Tag type 10 is an NBT compound, so a mirror stored under another type counts as
			// missing.
			if (!tags.func_150297_b("iceeramen_persistent_boss_contribution", 10)) {
				throw new IllegalStateException("Persistent boss contribution mirror is missing.");
			}
			state.restoreContributionMirror(tags.func_74775_l("iceeramen_persistent_boss_contribution"));
			// Rewrites the mirror after restoring, so the actor's copy matches what the state now
			// holds.
			writeContributionMirror(boss, state);
			return true;
		} catch (RuntimeException exception) {
			state.disableForValidation("Actor contribution mirror failed validation: "
					+ safeFailureMessage(exception));
			return false;
		}
	}

	/**
	 * Any of the three tags puts the actor on hold instead of activating it. The hold clears its
	 * target, stops navigation, zeroes motion and sets to true the same two flags that the active
	 * path sets to false.
	 */
	private static void activateEncounterActor(ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null || !boss.func_70089_S() || boss.field_70128_L)
			return;
		if (!boss.getPersistentData().func_74767_n("iceeramen_persistent_boss_deferred_cleanup")
				&& !boss.getPersistentData().func_74767_n("iceeramen_persistent_boss_reward_pending")
				&& !boss.getPersistentData().func_74767_n("iceeramen_enhanced_clan_wave_reset_quarantine")) {
			boss.func_94061_f(false);
			boss.func_184224_h(false);
			EnhancedClanWaveEncounterSystem.activateAuthoredModes(boss);
			return;
		}
		boss.func_70624_b(null);
		boss.func_70661_as().func_75499_g();
		boss.func_213317_d(Vector3d.field_186680_a);
		boss.func_94061_f(true);
		boss.func_184224_h(true);
	}

	/**
	 * Only two of the three hold tags count here; the wave-reset quarantine tag does not suspend
	 * the lifecycle.
	 */
	private static boolean isLifecycleSuspended(@Nullable ShinobiNpcEntity.CustomEntity boss) {
		return boss != null && (boss.getPersistentData().func_74767_n("iceeramen_persistent_boss_deferred_cleanup")
				|| boss.getPersistentData().func_74767_n("iceeramen_persistent_boss_reward_pending"));
	}

	/**
	 * Values are clamped as they are written, so actor tags stay in range even if the state holds
	 * odd values. Level is kept to 30..100, players to at least 1, the incoming multiplier to
	 * 1..1,000,000, counters to at least 0, and phase to 1..the template's combat phase count.
	 */
	private static void writeEncounterTags(ShinobiNpcEntity.CustomEntity boss, PersistentBossSiteDefinition site,
			UUID encounterId, int variantIndex, int level, int playerCount, double incomingMultiplier,
			int encounterRulesVersion, long lockedEffectiveHealthUnits, int phase, long activeSince,
			String activeDimensionId, BlockPos activeOrigin) {
		CompoundNBT tags = boss.getPersistentData();
		tags.func_186854_a("iceeramen_enhanced_clan_boss_encounter_id", encounterId);
		tags.func_74778_a("iceeramen_persistent_boss_site_id", site.getSiteId());
		tags.func_74778_a("iceeramen_persistent_boss_dimension", activeDimensionId);
		tags.func_74768_a("iceeramen_persistent_boss_origin_x", activeOrigin.func_177958_n());
		tags.func_74768_a("iceeramen_persistent_boss_origin_y", activeOrigin.func_177956_o());
		tags.func_74768_a("iceeramen_persistent_boss_origin_z", activeOrigin.func_177952_p());
		tags.func_74768_a("iceeramen_enhanced_clan_boss_variant_index", variantIndex);
		tags.func_74768_a("iceeramen_enhanced_clan_boss_locked_level", clamp(level, 30, 100));
		tags.func_74768_a("iceeramen_enhanced_clan_boss_locked_players", Math.max(1, playerCount));
		tags.func_74780_a("iceeramen_enhanced_clan_boss_incoming_damage_multiplier",
				clampIncomingMultiplier(incomingMultiplier));
		tags.func_74768_a("iceeramen_persistent_boss_rules_version",
				Math.max(0, encounterRulesVersion));
		tags.func_74772_a("iceeramen_persistent_boss_effective_health_units",
				Math.max(0L, lockedEffectiveHealthUnits));
		tags.func_74768_a("iceeramen_enhanced_clan_boss_phase",
				clamp(phase, 1, boss.getTemplate().getCombatPhases().size()));
		tags.func_74772_a("iceeramen_enhanced_clan_boss_active_since", Math.max(0L, activeSince));
	}

	private static boolean isMatchingEncounter(ShinobiNpcEntity.CustomEntity boss, UUID encounterId) {
		UUID bossEncounter = encounterId(boss);
		return isEncounterActor(boss) && encounterId != null && encounterId.equals(bossEncounter);
	}

	@Nullable
	private static UUID encounterId(ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null || !boss.getPersistentData().func_186855_b("iceeramen_enhanced_clan_boss_encounter_id"))
			return null;
		return boss.getPersistentData().func_186857_a("iceeramen_enhanced_clan_boss_encounter_id");
	}

	private static String dimensionId(ServerWorld world) {
		return world == null ? "" : world.func_234923_W_().func_240901_a_().toString();
	}

	private static boolean isActiveEncounterWorld(EnhancedClanBossSavedData.SiteState state, ServerWorld world) {
		return state != null && state.hasActiveEncounter() && state.getActiveDimensionId().equals(dimensionId(world));
	}

	@Nullable
	private static ServerWorld activeEncounterWorld(MinecraftServer server, EnhancedClanBossSavedData.SiteState state) {
		if (server == null || state == null || !state.hasActiveEncounter())
			return null;
		// An unparseable dimension id yields no world rather than an exception.
		ResourceLocation id = ResourceLocation.func_208304_a(state.getActiveDimensionId());
		if (id == null)
			return null;
		RegistryKey<World> key = RegistryKey.func_240903_a_(Registry.field_239699_ae_, id);
		return server.func_71218_a(key);
	}

	private static BlockPos activeOrigin(EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site) {
		BlockPos origin = state == null ? null : state.getActiveOrigin();
		return origin == null ? site.getAnchor() : origin;
	}

	private static String actorDimensionId(ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null)
			return "";
		CompoundNBT tags = boss.getPersistentData();
		if (!tags.func_150297_b("iceeramen_persistent_boss_dimension", 8))
			return "";
		ResourceLocation parsed = ResourceLocation.func_208304_a(tags.func_74779_i("iceeramen_persistent_boss_dimension"));
		return parsed == null ? "" : parsed.toString();
	}

	/**
	 * With no dimension tag, the actor matches only if it has no origin fields at all and the
	 * world is the overworld. A tagged actor needs a parseable dimension id and all three origin
	 * fields.
	 */
	private static boolean actorDimensionMatchesWorld(ShinobiNpcEntity.CustomEntity boss, ServerWorld world) {
		if (boss == null || world == null)
			return false;
		CompoundNBT tags = boss.getPersistentData();
		if (!tags.func_150297_b("iceeramen_persistent_boss_dimension", 8)) {
			return !hasAnyActorOrigin(boss) && World.field_234918_g_.equals(world.func_234923_W_());
		}
		String actorDimension = actorDimensionId(boss);
		return !actorDimension.isEmpty() && hasCompleteActorOrigin(boss)
				&& actorDimension.equals(dimensionId(world));
	}

	/**
	 * The stored origin is used only when x, y and z are all present. A partial origin falls back
	 * to the site anchor just like a missing one.
	 */
	private static BlockPos actorEncounterOrigin(ShinobiNpcEntity.CustomEntity boss,
			PersistentBossSiteDefinition site) {
		if (boss == null)
			return site.getAnchor();
		CompoundNBT tags = boss.getPersistentData();
		boolean hasX = tags.func_150297_b("iceeramen_persistent_boss_origin_x", Constants.NBT.TAG_ANY_NUMERIC);
		boolean hasY = tags.func_150297_b("iceeramen_persistent_boss_origin_y", Constants.NBT.TAG_ANY_NUMERIC);
		boolean hasZ = tags.func_150297_b("iceeramen_persistent_boss_origin_z", Constants.NBT.TAG_ANY_NUMERIC);
		if (hasX && hasY && hasZ) {
			return new BlockPos(tags.func_74762_e("iceeramen_persistent_boss_origin_x"),
					tags.func_74762_e("iceeramen_persistent_boss_origin_y"),
					tags.func_74762_e("iceeramen_persistent_boss_origin_z"));
		}
		return site.getAnchor();
	}

	private static boolean hasPartialActorOrigin(ShinobiNpcEntity.CustomEntity boss) {
		int present = actorOriginFieldCount(boss);
		return present > 0 && present < 3;
	}

	private static boolean hasAnyActorOrigin(ShinobiNpcEntity.CustomEntity boss) {
		return actorOriginFieldCount(boss) > 0;
	}

	private static boolean hasCompleteActorOrigin(ShinobiNpcEntity.CustomEntity boss) {
		return actorOriginFieldCount(boss) == 3;
	}

	private static int actorOriginFieldCount(ShinobiNpcEntity.CustomEntity boss) {
		CompoundNBT tags = boss.getPersistentData();
		int present = 0;
		present += tags.func_150297_b("iceeramen_persistent_boss_origin_x", Constants.NBT.TAG_ANY_NUMERIC) ? 1 : 0;
		present += tags.func_150297_b("iceeramen_persistent_boss_origin_y", Constants.NBT.TAG_ANY_NUMERIC) ? 1 : 0;
		present += tags.func_150297_b("iceeramen_persistent_boss_origin_z", Constants.NBT.TAG_ANY_NUMERIC) ? 1 : 0;
		return present;
	}

	private static int variantIndex(PersistentBossSiteDefinition site, String templateId) {
		return site == null ? -1 : site.indexOfTemplate(templateId);
	}

	private static double readIncomingDamageMultiplier(ShinobiNpcEntity.CustomEntity boss) {
		return boss == null ? 1.0D
				: clampIncomingMultiplier(
						boss.getPersistentData().func_74769_h("iceeramen_enhanced_clan_boss_incoming_damage_multiplier"));
	}

	/**
	 * NaN, infinities and values below 1 become 1.0, so incoming damage is never reduced by this
	 * multiplier. For example, 0.5 gives 1.0, 2.5 stays 2.5, and 5e6 becomes 1e6.
	 */
	private static double clampIncomingMultiplier(double value) {
		if (!Double.isFinite(value) || value < 1.0D)
			return 1.0D;
		return Math.min(1_000_000.0D, value);
	}

	/**
	 * The divisor is at least 1 and the result is clamped to 0..1. For example, health 30 with max
	 * 0.5 gives 30 / 1, clamped to 1.0.
	 */
	private static double healthFraction(ShinobiNpcEntity.CustomEntity boss) {
		return boss == null ? 1.0D
				: clampFraction(boss.func_110143_aJ() / Math.max(1.0D, boss.func_110138_aP()));
	}

	private static double clampFraction(double value) {
		if (!Double.isFinite(value))
			return 1.0D;
		return Math.max(0.0D, Math.min(1.0D, value));
	}

	private static void returnToOrigin(ServerWorld world, BlockPos origin, ShinobiNpcEntity.CustomEntity boss) {
		// Health is read before lifecycle cleanup so it can be restored after the move, capped at
		// the current max.
		float retainedHealth = boss.func_110143_aJ();
		cleanupBossLifecycle(boss);
		boss.func_70624_b(null);
		boss.func_70661_as().func_75499_g();
		boss.func_213317_d(Vector3d.field_186680_a);
		// Position sync, health restore and particles happen only when placement succeeds. On
		// failure the actor stays where it was, already halted.
		if (placeAtOrigin(world, origin, boss)) {
			boss.func_70634_a(boss.func_226277_ct_(), boss.func_226278_cu_(), boss.func_226281_cx_());
			boss.func_70606_j(Math.min(retainedHealth, boss.func_110138_aP()));
			world.func_195598_a(ParticleTypes.field_197613_f, boss.func_226277_ct_(), boss.func_226278_cu_() + 0.9D,
					boss.func_226281_cx_(), 20, 0.45D, 0.45D, 0.45D, 0.04D);
		}
	}

	/**
	 * Tries the exact origin first, then square rings of radius 1 to 4. Unloaded positions are
	 * never used. A ring of radius r has 8r columns, so at most 80 columns times 13 vertical
	 * offsets, 1040 candidates, are tried after the origin.
	 */
	private static boolean placeAtOrigin(ServerWorld world, BlockPos origin, ShinobiNpcEntity.CustomEntity boss) {
		if (world == null || origin == null || boss == null || !world.func_175667_e(origin))
			return false;
		if (ShinobiNpcSpawnSafety.placeForSpawn(world, boss, origin, true, true))
			return true;
		for (int radius = 1; radius <= 4; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					// Interior cells were already covered by smaller rings, so only each ring's
					// perimeter is visited.
					if (Math.abs(dx) != radius && Math.abs(dz) != radius)
						continue;
					for (int dy : SPAWN_Y_OFFSETS) {
						BlockPos candidate = origin.func_177982_a(dx, dy, dz);
						if (world.func_175667_e(candidate)
								&& ShinobiNpcSpawnSafety.placeForSpawn(world, boss, candidate, true, true))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Measures from the actor's stored origin when a boss is given, otherwise from the site
	 * anchor.
	 */
	private static List<ServerPlayerEntity> collectEligiblePlayers(ServerWorld world,
			PersistentBossSiteDefinition site, @Nullable ShinobiNpcEntity.CustomEntity boss, double radius) {
		return collectEligiblePlayers(world, site, boss, radius,
				boss == null ? site.getAnchor() : actorEncounterOrigin(boss, site));
	}

	/**
	 * With a boss, a player must be within radius of both the origin and the boss itself.
	 */
	private static List<ServerPlayerEntity> collectEligiblePlayers(ServerWorld world,
			PersistentBossSiteDefinition site, @Nullable ShinobiNpcEntity.CustomEntity boss, double radius,
			BlockPos origin) {
		List<ServerPlayerEntity> players = new ArrayList<>();
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (!isEligiblePlayer(player))
				continue;
			if (surfaceDistanceToOrigin(player, origin) > radius)
				continue;
			if (boss != null && surfaceDistance(boss, player) > radius)
				continue;
			players.add(player);
		}
		return players;
	}

	/**
	 * Drops nulls, players in other worlds, ineligible players and anyone outside the arena
	 * radius. Duplicates by UUID keep only the first entry, and input order is kept.
	 */
	private static List<ServerPlayerEntity> sanitizeLockedPlayers(ServerWorld world,
			PersistentBossSiteDefinition site, List<ServerPlayerEntity> players, BlockPos origin) {
		List<ServerPlayerEntity> result = new ArrayList<>();
		if (players == null)
			return result;
		Set<UUID> seen = new HashSet<>();
		for (ServerPlayerEntity player : players) {
			if (player == null || player.field_70170_p != world || !isEligiblePlayer(player))
				continue;
			if (surfaceDistanceToOrigin(player, origin) <= site.getArenaRadius()
					&& seen.add(player.func_110124_au()))
				result.add(player);
		}
		return result;
	}

	/**
	 * Ranks by distance to the boss if present, otherwise to the anchor. On a tie the earlier
	 * player in the list wins.
	 */
	@Nullable
	private static ServerPlayerEntity findNearestEligiblePlayer(ServerWorld world,
			PersistentBossSiteDefinition site, double radius, @Nullable ShinobiNpcEntity.CustomEntity boss) {
		ServerPlayerEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (ServerPlayerEntity player : collectEligiblePlayers(world, site, boss, radius)) {
			double distance = boss == null ? surfaceDistanceToOrigin(player, site.getAnchor())
					: surfaceDistance(boss, player);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = player;
			}
		}
		return best;
	}

	private static boolean isEligiblePlayer(@Nullable ServerPlayerEntity player) {
		return player != null && player.field_70170_p instanceof ServerWorld && player.func_70089_S()
				&& !player.func_184812_l_() && !player.func_175149_v();
	}

	/**
	 * Needs the player in this exact world, the actor's tagged dimension matching it, and the
	 * player inside the arena radius of both the actor origin and the boss.
	 */
	private static boolean isContributionEligible(@Nullable ServerPlayerEntity player, ServerWorld world,
			PersistentBossSiteDefinition site, ShinobiNpcEntity.CustomEntity boss) {
		return player != null && player.field_70170_p == world && isEligiblePlayer(player)
				&& actorDimensionMatchesWorld(boss, world)
				&& surfaceDistanceToOrigin(player, actorEncounterOrigin(boss, site)) <= site.getArenaRadius()
				&& surfaceDistance(boss, player) <= site.getArenaRadius();
	}

	/**
	 * A null list produces an empty level array rather than a failure.
	 */
	private static int lockedAverageLevel(List<ServerPlayerEntity> players) {
		int[] levels = new int[players == null ? 0 : players.size()];
		for (int index = 0; index < levels.length; index++) {
			levels[index] = ProgressionSystem.getLevel(players.get(index));
		}
		return lockedBossLevel(levels);
	}

	/**
	 * Gap between bounding boxes on x and z only; overlapping boxes give 0. For example, boxes
	 * spanning x 0..1 and 3..4 with overlapping z are 2.0 apart. A null entity yields infinity, so
	 * it fails every radius check.
	 */
	public static double horizontalSurfaceDistance(Entity first, Entity second) {
		if (first == null || second == null)
			return Double.POSITIVE_INFINITY;
		AxisAlignedBB left = first.func_174813_aQ();
		AxisAlignedBB right = second.func_174813_aQ();
		double dx = intervalGap(left.field_72340_a, left.field_72336_d, right.field_72340_a, right.field_72336_d);
		double dz = intervalGap(left.field_72339_c, left.field_72334_f, right.field_72339_c, right.field_72334_f);
		return Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Same as the horizontal gap but includes y, so height differences count.
	 */
	public static double surfaceDistance(Entity first, Entity second) {
		if (first == null || second == null)
			return Double.POSITIVE_INFINITY;
		AxisAlignedBB left = first.func_174813_aQ();
		AxisAlignedBB right = second.func_174813_aQ();
		double dx = intervalGap(left.field_72340_a, left.field_72336_d, right.field_72340_a, right.field_72336_d);
		double dy = intervalGap(left.field_72338_b, left.field_72337_e, right.field_72338_b, right.field_72337_e);
		double dz = intervalGap(left.field_72339_c, left.field_72334_f, right.field_72339_c, right.field_72334_f);
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public static double horizontalSurfaceDistanceToAnchor(Entity entity) {
		return horizontalSurfaceDistanceToAnchor(entity, PersistentBossSiteRegistry.get("enhanced_clan"));
	}

	/**
	 * Measures from the anchor block's horizontal center, at +0.5, to the nearest edge of the
	 * entity's box.
	 */
	private static double horizontalSurfaceDistanceToAnchor(Entity entity, PersistentBossSiteDefinition site) {
		if (entity == null)
			return Double.POSITIVE_INFINITY;
		AxisAlignedBB box = entity.func_174813_aQ();
		double anchorX = site.getAnchor().func_177958_n() + 0.5D;
		double anchorZ = site.getAnchor().func_177952_p() + 0.5D;
		double dx = pointIntervalGap(anchorX, box.field_72340_a, box.field_72336_d);
		double dz = pointIntervalGap(anchorZ, box.field_72339_c, box.field_72334_f);
		return Math.sqrt(dx * dx + dz * dz);
	}
}
