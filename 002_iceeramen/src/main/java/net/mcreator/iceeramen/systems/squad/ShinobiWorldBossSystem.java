/*
 * Runs three fixed world bosses, each tied to a block anchor, on the server's main world. Every
 * 20th world tick, each definition either drives its live boss (leash and retargeting) or, once
 * its respawn cooldown has passed, spawns a new boss when an eligible player stands within 20
 * blocks of the anchor. Damage events add up how much each player has dealt to each boss, and the
 * death event turns those totals into squad-token rolls. Live boss UUIDs, respawn times and damage
 * totals are held in static in-memory maps keyed by definition id or boss UUID. Bosses are
 * recognised by their encounter type, template id and a persistent-data tag.
 */
package net.mcreator.iceeramen.systems.squad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.World;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static event handlers on the mod's event bus; the class is never instantiated.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiWorldBossSystem {
	/**
	 * Encounter type given to every spawned boss; definitionFor and isBossDefinition reject any
	 * NPC without it.
	 */
	public static final String ENCOUNTER_TYPE = "squad_token_world_boss";

	/**
	 * Persistent-data keys written at spawn; only the id key is read back in this class, by
	 * definitionFor.
	 */
	private static final String WORLD_BOSS_ID_KEY = "iceeramen_world_boss_id";
	private static final String WORLD_BOSS_ANCHOR_X_KEY = "iceeramen_world_boss_anchor_x";
	private static final String WORLD_BOSS_ANCHOR_Y_KEY = "iceeramen_world_boss_anchor_y";
	private static final String WORLD_BOSS_ANCHOR_Z_KEY = "iceeramen_world_boss_anchor_z";

	/**
	 * Ticks between boss updates; with RESPAWN_TICKS = 2400 the cooldown is 120 update cycles.
	 */
	private static final int TICK_INTERVAL = 20;
	private static final int RESPAWN_TICKS = 2400;
	private static final int TOKEN_NOTIFICATION_COLOR = 0xFF7FD9FF;
	/**
	 * A player must be within 20 blocks of the anchor centre to spawn a boss, and the same radius
	 * blocks a leash return.
	 */
	private static final double TRIGGER_RADIUS = 20.0D;
	/**
	 * Half-width of the box scanned around the anchor when the cached boss UUID no longer
	 * resolves.
	 */
	private static final double ACTIVE_SEARCH_RADIUS = 128.0D;
	private static final double TARGET_SEARCH_RADIUS = 80.0D;
	private static final double LEASH_RADIUS = 64.0D;
	/**
	 * Each qualifying player has an independent 50% chance of one token.
	 */
	private static final double DROP_CHANCE = 0.50D;
	private static final float REQUIRED_DAMAGE_SHARE = 0.10F;
	/**
	 * Vertical offsets tried per ring cell, alternating up and down so positions near the anchor
	 * height come first.
	 */
	private static final int[] SPAWN_Y_OFFSETS = new int[] { 0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6 };

	/**
	 * Each definition currently uses the same string for its id and its template id.
	 */
	private static final WorldBossDefinition[] BOSSES = new WorldBossDefinition[] {
			new WorldBossDefinition("squad_token_cinder_gale", "squad_token_cinder_gale", "Cinder Gale Uzumaki", -1881,
					57, -986),
			new WorldBossDefinition("squad_token_storm_mist", "squad_token_storm_mist", "Storm-Mist Iburi", -2221, 53,
					-73),
			new WorldBossDefinition("squad_token_bone_lava_warden", "squad_token_bone_lava_warden",
					"Bone-Lava Warden", 2138, 108, -2059) };

	/**
	 * Definition id to the UUID of its live boss; also refreshed on every active tick.
	 */
	private static final Map<String, UUID> ACTIVE_BOSSES = new HashMap<>();
	/**
	 * Definition id to the tick at or after which a new boss may spawn; no entry means spawning is
	 * allowed at once.
	 */
	private static final Map<String, Long> NEXT_RESPAWN_TICK = new HashMap<>();
	/**
	 * Boss UUID to per-player damage totals; cleared when the boss is killed, respawned or lost
	 * from tracking.
	 */
	private static final Map<UUID, Map<UUID, Float>> BOSS_DAMAGE = new HashMap<>();

	private ShinobiWorldBossSystem() {
	}

	/**
	 * Anchors in BOSSES order, returned as a read-only list.
	 */
	public static List<BlockPos> spawnAnchors() {
		List<BlockPos> result = new ArrayList<>();
		for (WorldBossDefinition boss : BOSSES) {
			result.add(anchor(boss));
		}
		return Collections.unmodifiableList(result);
	}

	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		// Acts only once per server tick at the END phase and skips client worlds.
		if (event.phase != TickEvent.Phase.END || event.world.field_72995_K || !(event.world instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) event.world;
		// The modulo test on the tick counter limits work to one pass every TICK_INTERVAL ticks,
		// for example ticks 0, 20, 40.
		if (!World.field_234918_g_.equals(world.func_234923_W_()) || world.func_175659_aa() == Difficulty.PEACEFUL
				|| world.func_82737_E() % TICK_INTERVAL != 0L) {
			return;
		}
		long now = world.func_82737_E();
		for (WorldBossDefinition definition : BOSSES) {
			tickBossDefinition(world, definition, now);
		}
	}

	/**
	 * LOWEST priority means the amount recorded is the value left after higher-priority handlers
	 * have changed it.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDamage(LivingDamageEvent event) {
		LivingEntity target = event.getEntityLiving();
		if (!(target instanceof ShinobiNpcEntity.CustomEntity) || !(target.field_70170_p instanceof ServerWorld)
				|| event.getAmount() <= 0.0F) {
			return;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) target;
		if (definitionFor(npc) == null) {
			return;
		}
		ServerWorld world = (ServerWorld) target.field_70170_p;
		ServerPlayerEntity responsible = resolveResponsiblePlayer(event.getSource(), world);
		if (!isEligiblePlayer(responsible)) {
			return;
		}
		UUID bossId = npc.func_110124_au();
		UUID playerId = responsible.func_110124_au();
		// Creates the inner map on the first hit, then adds to the running total; for example hits
		// of 12 and 8 store 20.
		Map<UUID, Float> damage = BOSS_DAMAGE.get(bossId);
		if (damage == null) {
			damage = new HashMap<>();
			BOSS_DAMAGE.put(bossId, damage);
		}
		damage.put(playerId, damage.containsKey(playerId) ? damage.get(playerId) + event.getAmount() : event.getAmount());
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		LivingEntity target = event.getEntityLiving();
		if (!(target instanceof ShinobiNpcEntity.CustomEntity) || !(target.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) target;
		WorldBossDefinition definition = definitionFor(npc);
		if (definition == null) {
			return;
		}
		// The kill is processed whatever caused the death; rewards depend only on the damage
		// recorded earlier.
		completeBossKill((ServerWorld) target.field_70170_p, npc, definition);
	}

	public static boolean isWorldBoss(ShinobiNpcEntity.CustomEntity npc) {
		return definitionFor(npc) != null;
	}

	/**
	 * A live boss is always driven, even before the cooldown ends; the cooldown only holds back
	 * new spawns.
	 */
	private static void tickBossDefinition(ServerWorld world, WorldBossDefinition definition, long now) {
		ShinobiNpcEntity.CustomEntity active = findActiveBoss(world, definition);
		if (active != null) {
			tickActiveBoss(world, definition, active);
			return;
		}
		Long nextRespawn = NEXT_RESPAWN_TICK.get(definition.id);
		// For example a kill at tick 10000 stores 12400, so spawning resumes at the first 20-tick
		// pass from 12400 on.
		if (nextRespawn != null && now < nextRespawn.longValue()) {
			return;
		}
		ServerPlayerEntity trigger = findTriggerPlayer(world, definition);
		if (trigger != null) {
			spawnBoss(world, definition, trigger);
		}
	}

	/**
	 * Tries the cached UUID first and falls back to a box scan, so a boss still loaded nearby is
	 * adopted again after its cache entry is dropped.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity findActiveBoss(ServerWorld world, WorldBossDefinition definition) {
		UUID activeId = ACTIVE_BOSSES.get(definition.id);
		if (activeId != null) {
			Entity entity = world.func_217461_a(activeId);
			if (entity instanceof ShinobiNpcEntity.CustomEntity) {
				ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
				if (npc.func_70089_S() && isBossDefinition(npc, definition)) {
					return npc;
				}
			}
			// A cached UUID that is missing, dead or no longer a matching boss also drops its
			// damage totals, so nobody is rewarded for a boss that vanished.
			ACTIVE_BOSSES.remove(definition.id);
			BOSS_DAMAGE.remove(activeId);
		}
		AxisAlignedBB search = new AxisAlignedBB(anchor(definition)).func_186662_g(ACTIVE_SEARCH_RADIUS);
		// The first living match in the box wins; extra matching bosses in range are ignored.
		for (ShinobiNpcEntity.CustomEntity npc : world.<ShinobiNpcEntity.CustomEntity>func_217357_a(
				ShinobiNpcEntity.CustomEntity.class, search)) {
			if (npc.func_70089_S() && isBossDefinition(npc, definition)) {
				ACTIVE_BOSSES.put(definition.id, npc.func_110124_au());
				return npc;
			}
		}
		return null;
	}

	private static void tickActiveBoss(ServerWorld world, WorldBossDefinition definition,
			ShinobiNpcEntity.CustomEntity boss) {
		ACTIVE_BOSSES.put(definition.id, boss.func_110124_au());
		// Compares squared distances (64 squared = 4096) to avoid a square root; the boss is sent
		// home only if no eligible player is near enough to the anchor to trigger it.
		if (boss.func_70092_e(definition.x + 0.5D, definition.y, definition.z + 0.5D) > LEASH_RADIUS * LEASH_RADIUS
				&& findTriggerPlayer(world, definition) == null) {
			returnBossToAnchor(world, definition, boss);
			return;
		}

		LivingEntity current = boss.func_70638_az();
		// Keeps the current target while it is an eligible player within 80 blocks; otherwise
		// picks a new one, which may be null and so clears the target.
		if (!(current instanceof ServerPlayerEntity) || !isEligiblePlayer((ServerPlayerEntity) current)
				|| current.func_70068_e(boss) > TARGET_SEARCH_RADIUS * TARGET_SEARCH_RADIUS) {
			ServerPlayerEntity target = findNearestTarget(world, definition, boss);
			boss.func_70624_b(target);
		}
	}

	/**
	 * Each step can fail and return null without recording the boss, so the next pass simply tries
	 * again.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity spawnBoss(ServerWorld world, WorldBossDefinition definition,
			ServerPlayerEntity trigger) {
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(definition.templateId);
		if (template == null) {
			return null;
		}
		BlockPos spawnPos = findSpawnPos(world, definition);
		if (spawnPos == null) {
			return null;
		}
		ShinobiNpcEntity.CustomEntity npc = ShinobiNpcEntity.entity.func_200721_a(world);
		if (npc == null) {
			return null;
		}
		// For example a template minimum of 20 with a level-10 trigger gives 20, while a level-30
		// trigger gives 34.
		int level = Math.max(template.getTier().getMinLevel(), ProgressionSystem.getLevel(trigger) + 4);
		npc.configure(template, level, null, ENCOUNTER_TYPE);
		npc.func_110163_bv();
		npc.setEncounterTeamId(definition.id);
		npc.func_70624_b(trigger);
		if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, spawnPos, true, true)
				|| !world.func_226669_j_(npc)) {
			return null;
		}
		// The tag is written before the entity is added to the world, so damage or death events
		// after that can find its definition.
		CompoundNBT data = npc.getPersistentData();
		data.func_74778_a(WORLD_BOSS_ID_KEY, definition.id);
		data.func_74768_a(WORLD_BOSS_ANCHOR_X_KEY, definition.x);
		data.func_74768_a(WORLD_BOSS_ANCHOR_Y_KEY, definition.y);
		data.func_74768_a(WORLD_BOSS_ANCHOR_Z_KEY, definition.z);
		if (!world.func_217376_c(npc)) {
			return null;
		}
		ACTIVE_BOSSES.put(definition.id, npc.func_110124_au());
		// Clears any totals left under this UUID so rewards count only damage to this spawn.
		BOSS_DAMAGE.remove(npc.func_110124_au());
		world.func_195598_a(ParticleTypes.field_197601_L, npc.func_226277_ct_(), npc.func_226278_cu_() + 1.0D,
				npc.func_226281_cx_(), 24, 0.6D, 0.6D, 0.6D, 0.03D);
		world.func_184133_a(null, npc.func_233580_cy_(), SoundEvents.field_187855_gD, SoundCategory.HOSTILE, 0.6F,
				1.35F);
		return npc;
	}

	private static void completeBossKill(ServerWorld world, ShinobiNpcEntity.CustomEntity boss,
			WorldBossDefinition definition) {
		ACTIVE_BOSSES.remove(definition.id);
		// The respawn cooldown starts even when nobody dealt damage.
		NEXT_RESPAWN_TICK.put(definition.id, world.func_82737_E() + RESPAWN_TICKS);
		Map<UUID, Float> damage = BOSS_DAMAGE.remove(boss.func_110124_au());
		if (damage == null || damage.isEmpty()) {
			return;
		}
		// For example if func_110138_aP returns 500, a player needs at least 50 recorded damage to
		// roll.
		float required = boss.func_110138_aP() * REQUIRED_DAMAGE_SHARE;
		for (Map.Entry<UUID, Float> entry : damage.entrySet()) {
			if (entry.getValue() == null || entry.getValue() < required) {
				continue;
			}
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(entry.getKey());
			// The player must be online and in the same world when the boss dies; otherwise their
			// share is dropped.
			if (player != null && player.field_70170_p == world && player.func_70681_au().nextDouble() < DROP_CHANCE) {
				ShinobiSquadSystem.addSquadTokens(player, 1);
				IceeMenuNetwork.sendDropNotification(player, "Squad Token", definition.displayName, "Squad",
						TOKEN_NOTIFICATION_COLOR, 1);
			}
		}
	}

	private static void returnBossToAnchor(ServerWorld world, WorldBossDefinition definition,
			ShinobiNpcEntity.CustomEntity boss) {
		// Nothing moves if no standing spot is found near the anchor, so the boss stays where it
		// is until a later pass.
		BlockPos pos = findSpawnPos(world, definition);
		if (pos == null) {
			return;
		}
		// Clears the target and motion first so the boss does not carry its old chase into the new
		// position.
		boss.func_70624_b(null);
		boss.func_213293_j(0.0D, 0.0D, 0.0D);
		if (!ShinobiNpcSpawnSafety.placeForSpawn(world, boss, pos, true, false)) {
			return;
		}
		boss.func_70634_a(boss.func_226277_ct_(), boss.func_226278_cu_(), boss.func_226281_cx_());
		world.func_195598_a(ParticleTypes.field_197613_f, boss.func_226277_ct_(), boss.func_226278_cu_() + 1.0D,
				boss.func_226281_cx_(), 18, 0.4D, 0.4D, 0.4D, 0.04D);
		world.func_184133_a(null, boss.func_233580_cy_(), SoundEvents.field_187534_aX, SoundCategory.HOSTILE,
				0.6F, 1.15F);
	}

	@Nullable
	private static ServerPlayerEntity findTriggerPlayer(ServerWorld world, WorldBossDefinition definition) {
		ServerPlayerEntity best = null;
		double bestDistanceSq = Double.MAX_VALUE;
		double triggerRadiusSq = TRIGGER_RADIUS * TRIGGER_RADIUS;
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (!isEligiblePlayer(player)) {
				continue;
			}
			double distanceSq = player.func_70092_e(definition.x + 0.5D, definition.y, definition.z + 0.5D);
			if (distanceSq <= triggerRadiusSq && distanceSq < bestDistanceSq) {
				best = player;
				bestDistanceSq = distanceSq;
			}
		}
		return best;
	}

	@Nullable
	private static ServerPlayerEntity findNearestTarget(ServerWorld world, WorldBossDefinition definition,
			ShinobiNpcEntity.CustomEntity boss) {
		ServerPlayerEntity best = null;
		double bestDistanceSq = Double.MAX_VALUE;
		double targetRadiusSq = TARGET_SEARCH_RADIUS * TARGET_SEARCH_RADIUS;
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (!isEligiblePlayer(player)) {
				continue;
			}
			double bossDistanceSq = player.func_70068_e(boss);
			double anchorDistanceSq = player.func_70092_e(definition.x + 0.5D, definition.y, definition.z + 0.5D);
			// A player qualifies if near either the boss or the anchor, but ties are broken by
			// distance to the boss.
			if ((bossDistanceSq <= targetRadiusSq || anchorDistanceSq <= targetRadiusSq)
					&& bossDistanceSq < bestDistanceSq) {
				best = player;
				bestDistanceSq = bossDistanceSq;
			}
		}
		return best;
	}

	@Nullable
	private static BlockPos findSpawnPos(ServerWorld world, WorldBossDefinition definition) {
		BlockPos anchor = anchor(definition);
		if (isSpawnPosSafe(world, anchor)) {
			return anchor;
		}
		// Search growing rings around the anchor, then fall back to surface heights.
		for (int radius = 1; radius <= 4; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					// Skips interior cells so each radius checks only its outer ring.
					if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
						continue;
					}
					for (int offsetY : SPAWN_Y_OFFSETS) {
						BlockPos candidate = new BlockPos(definition.x + dx, definition.y + offsetY, definition.z + dz);
						if (isSpawnPosSafe(world, candidate)) {
							return candidate;
						}
					}
				}
			}
		}
		// This pass covers filled squares, so inner columns are checked again at each larger
		// radius (1 + 9 + 25 + 49 + 81 = 165 checks).
		for (int radius = 0; radius <= 4; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					int x = definition.x + dx;
					int z = definition.z + dz;
					BlockPos surface = new BlockPos(x,
							world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z), z);
					if (isSpawnPosSafe(world, surface)) {
						return surface;
					}
				}
			}
		}
		return null;
	}

	private static boolean isSpawnPosSafe(ServerWorld world, BlockPos pos) {
		return ShinobiNpcSpawnSafety.canStandAt(world, pos);
	}

	@Nullable
	private static WorldBossDefinition definitionFor(ShinobiNpcEntity.CustomEntity npc) {
		// Null-safe; anything without the encounter type is never a world boss.
		if (npc == null || !ENCOUNTER_TYPE.equals(npc.getEncounterType())) {
			return null;
		}
		String id = npc.getPersistentData().func_74779_i(WORLD_BOSS_ID_KEY);
		for (WorldBossDefinition definition : BOSSES) {
			// A matching stored id alone is not enough: isBossDefinition still requires the
			// template id to match.
			if ((definition.id.equals(id) || definition.templateId.equals(npc.getTemplateId()))
					&& isBossDefinition(npc, definition)) {
				return definition;
			}
		}
		return null;
	}

	private static boolean isBossDefinition(ShinobiNpcEntity.CustomEntity npc, WorldBossDefinition definition) {
		return npc != null && definition != null && ENCOUNTER_TYPE.equals(npc.getEncounterType())
				&& definition.templateId.equals(npc.getTemplateId());
	}

	private static boolean isEligiblePlayer(@Nullable ServerPlayerEntity player) {
		// Excludes null, dead, not-in-server-world players and those failing either func_184812_l_
		// or func_175149_v, for targeting, triggering and damage credit alike.
		return player != null && player.field_70170_p instanceof ServerWorld && player.func_70089_S()
				&& !player.func_184812_l_() && !player.func_175149_v();
	}

	@Nullable
	private static ServerPlayerEntity resolveResponsiblePlayer(DamageSource source, ServerWorld world) {
		if (source == null || world == null) {
			return null;
		}
		// Tries the func_76346_g entity first and uses func_76364_f only when that gives no
		// player.
		ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), world);
		if (player == null) {
			player = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
		}
		return player;
	}

	private static BlockPos anchor(WorldBossDefinition definition) {
		return new BlockPos(definition.x, definition.y, definition.z);
	}

	/**
	 * Immutable record of a boss's id, the template used to build it, the name shown in drop
	 * notices, and its anchor block.
	 */
	private static final class WorldBossDefinition {
		private final String id;
		private final String templateId;
		private final String displayName;
		private final int x;
		private final int y;
		private final int z;

		private WorldBossDefinition(String id, String templateId, String displayName, int x, int y, int z) {
			this.id = id;
			this.templateId = templateId;
			this.displayName = displayName;
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}
}
