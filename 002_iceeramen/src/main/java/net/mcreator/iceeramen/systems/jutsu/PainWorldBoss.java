/*
 * Runs a persistent world boss at one fixed site, where seven linked bodies share one damage pool
 * stored in the site's saved state under SITE. Each server tick, tickSite does one of three
 * things: it settles rewards for a recorded final kill, waits out the respawn cooldown and spawns
 * a new encounter, or rebuilds a saved encounter from its roster. recordDamage adds damage units
 * to the shared pool. The death handler freezes a lethal snapshot when the last body falls, and a
 * later tick settles that snapshot and calls finish. checkpoint writes the living roster back to
 * the saved state, and only for the encounter id that the state marks as active.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSavedData;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.bosses.PersistentBossSiteDefinition;
import net.mcreator.iceeramen.systems.bosses.PersistentBossSiteRegistry;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.Difficulty;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class PainWorldBoss {
	/**
	 * One key that ties together the saved site state, the registry definition and the ledger
	 * lookups for rewards and respawn.
	 */
	public static final String SITE = "seven_paths_pain";

	private PainWorldBoss() {
	}

	/**
	 * The state is fetched or created, so callers never see it absent; every call reads the saved
	 * data of the given world.
	 */
	private static EnhancedClanBossSavedData.SiteState state(ServerWorld world) {
		return EnhancedClanBossSavedData.get(world).getOrCreateSite(SITE);
	}

	private static PersistentBossSiteDefinition site() {
		return PersistentBossSiteRegistry.get(SITE);
	}

	/**
	 * Adds half a block to the first and third anchor coordinates to centre on the block, and
	 * leaves the second as is.
	 */
	static Vector3d origin() {
		return new Vector3d(site().getAnchor().func_177958_n() + .5D, site().getAnchor().func_177956_o(), site().getAnchor().func_177952_p() + .5D);
	}

	/**
	 * Besides null, wrong-world and not-alive checks, two more player-state flags exclude a
	 * player. The distance is horizontal only and compares squares. With radius 32, dx 20 and dz
	 * 25 give 1025 > 1024, so the player is outside.
	 */
	static boolean eligible(ServerPlayerEntity player, ServerWorld world, Vector3d origin, double radius) {
		if (player == null || player.field_70170_p != world || !player.func_70089_S() || player.func_184812_l_() || player.func_175149_v())
			return false;
		double dx = player.func_226277_ct_() - origin.field_72450_a;
		double dz = player.func_226281_cx_() - origin.field_72449_c;
		return dx * dx + dz * dz <= radius * radius;
	}

	private static List<ServerPlayerEntity> players(ServerWorld world, double radius) {
		List<ServerPlayerEntity> result = new ArrayList<>();
		for (ServerPlayerEntity p : world.func_217369_A())
			if (eligible(p, world, origin(), radius))
				result.add(p);
		return result;
	}

	/**
	 * The checks run in order and the first match wins. The saved-Paths count (list type 10 =
	 * compound entries) is shown only while an encounter is active but not loaded.
	 */
	public static String runtimeStatus(ServerWorld world, EnhancedClanBossSavedData.SiteState state) {
		if (state.getFrozenLethalSnapshot() != null)
			return "Pain: final defeat recorded; waiting for durable reward settlement.";
		PainBossEncounter.Encounter e = PainBossEncounter.find(state.getActiveEncounterId());
		if (e != null)
			return "Pain: " + e.members.size() + " surviving Paths loaded.";
		String roster = state.hasActiveEncounter() ? state.getMultiMemberState().func_150295_c("members", 10).size() + " surviving Paths saved. " : "";
		if (world.func_175659_aa() == Difficulty.PEACEFUL)
			return "Pain: " + roster + "Spawning is paused on Peaceful.";
		if (!world.func_175667_e(site().getAnchor()))
			return "Pain: " + roster + "The site chunk is unloaded.";
		if (players(world, site().getActivationRadius()).isEmpty())
			return "Pain: " + roster + "Waiting for a survival/adventure player within 32 blocks of -3084 72 -1788.";
		if (!state.hasActiveEncounter() && world.func_82737_E() < state.getNextRespawnTick())
			return "Pain: cooldown runs in game ticks; server downtime does not advance it.";
		return "Pain: " + roster + "Awaiting spawn/recovery; requires clear loaded ground and an available reward ledger. Repeated failures are logged.";
	}

	/**
	 * Logs only on ticks divisible by 1200, so a failure repeated every tick logs once per 1200
	 * ticks; saved progress is never touched here.
	 */
	private static void reportFailure(ServerWorld world, String action, RuntimeException failure) {
		if (world.func_82737_E() % 1200L == 0L)
			IceeramenMod.LOGGER.warn("Pain site cannot {}; retrying without resetting progress.", action, failure);
	}

	/**
	 * Runs only for the World.field_234918_g_ dimension.
	 */
	public static void tickSite(ServerWorld world, EnhancedClanBossSavedData.SiteState state) {
		if (world.func_234923_W_() != World.field_234918_g_)
			return;
		// Clearing committed before ending stops checkpoint from writing these stale or disabled
		// encounters over the saved roster.
		for (PainBossEncounter.Encounter e : PainBossEncounter.naturalEncounters(world)) {
			if (state.isDisabled() || !e.squad.id.equals(state.getActiveEncounterId())) {
				e.committed = false;
				PainBossEncounter.end(e);
			}
		}
		if (state.isDisabled())
			return;
		// Settlement comes before any spawning. A terminal already in the ledger means rewards
		// were paid, so only finish runs; otherwise a frozen snapshot is settled first. A ledger
		// exception aborts this tick and retries on the next.
		if (state.hasActiveEncounter()) {
			try {
				EconomyLedger.PersistentBossTerminalSnapshot terminal = BossDropEconomyService.getPersistentBossRewardTerminal(world.func_73046_m(),
						state.getActiveEncounterId(), SITE);
				if (terminal != null) {
					finish(world, state, terminal.getResolvedGameTick());
					return;
				}
				EnhancedClanBossSavedData.FrozenLethalSnapshot frozen = state.getFrozenLethalSnapshot();
				if (frozen != null) {
					List<EconomyLedger.PersistentBossParticipantRow> rows = new ArrayList<>();
					for (EnhancedClanBossSavedData.ParticipantDamage p : frozen.getParticipants())
						rows.add(new EconomyLedger.PersistentBossParticipantRow(p.getPlayerId(), p.getDamageUnits()));
					BossDropEconomyService.settlePersistentBossRewards(world.func_73046_m(), state.getActiveEncounterId(), SITE,
							frozen.getFinalKillerId(), frozen.getTotalDamageUnits(), rows, frozen.getLethalGameTick());
					finish(world, state, frozen.getLethalGameTick());
					return;
				}
			} catch (RuntimeException unavailable) {
				reportFailure(world, "reconcile reward settlement", unavailable);
				return;
			}
		}
		// On Peaceful any loaded encounter is ended, but the saved active state is kept, so it can
		// be restored later.
		if (world.func_175659_aa() == Difficulty.PEACEFUL) {
			PainBossEncounter.Encounter e = PainBossEncounter.find(state.getActiveEncounterId());
			if (e != null)
				PainBossEncounter.end(e);
			return;
		}
		if (PainBossEncounter.find(state.getActiveEncounterId()) != null)
			return;
		// Spawning and restoring both need the anchor chunk loaded and a player in the activation
		// radius.
		if (!world.func_175667_e(site().getAnchor()) || players(world, site().getActivationRadius()).isEmpty())
			return;
		// The fresh-spawn path checks the saved cooldown, then the ledger. With resolved tick
		// 10000, respawnTicks 24000 and the time at 20000, the next respawn moves to 34000 and
		// nothing spawns.
		if (!state.hasActiveEncounter()) {
			if (world.func_82737_E() < state.getNextRespawnTick())
				return;
			try {
				EconomyLedger.PersistentBossTerminalSnapshot latest = BossDropEconomyService.getLatestPersistentBossRewardTerminal(world.func_73046_m(), SITE);
				if (latest != null && world.func_82737_E() < latest.getResolvedGameTick() + site().getRespawnTicks()) {
					state.setNextRespawnTick(latest.getResolvedGameTick() + site().getRespawnTicks());
					return;
				}
			} catch (RuntimeException unavailable) {
				reportFailure(world, "check the respawn ledger", unavailable);
				return;
			}
			spawnNow(world, state);
			return;
		}
		// The restore path. A roster that fails validation disables the site instead of rebuilding
		// bodies from bad data.
		CompoundNBT saved = state.getMultiMemberState();
		if (!validRoster(saved)) {
			state.disableForValidation("Invalid Seven Paths roster; refusing to resurrect members.");
			IceeramenMod.LOGGER.warn("Pain site disabled: {}", state.getDisabledReason());
			return;
		}
		PainBossEncounter.Encounter restored = PainBossEncounter.create(world, origin(), state.getLockedLevel(), state.getLockedPlayerCount(),
				state.getActiveEncounterId(), saved, true);
		// A null means the encounter could not be placed; the saved progress stays and the restore
		// is retried every tick.
		if (restored == null) {
			if (world.func_82737_E() % 1200L == 0L)
				IceeramenMod.LOGGER.warn("Pain site could not restore encounter {} on loaded, clear ground; retrying with saved progress.",
						state.getActiveEncounterId());
			return;
		}
		// Must come before checkpoint, which skips uncommitted encounters.
		restored.committed = true;
		checkpoint(restored);
	}

	/**
	 * Applies the same dimension, difficulty, disabled and active guards as tickSite. The level is
	 * locked from arena players, and count is at least 1, so an empty arena scales as one player.
	 */
	public static PainPathEntity spawnNow(ServerWorld world, EnhancedClanBossSavedData.SiteState state) {
		if (world.func_234923_W_() != World.field_234918_g_ || world.func_175659_aa() == Difficulty.PEACEFUL || state.isDisabled() || state.hasActiveEncounter())
			return null;
		List<ServerPlayerEntity> players = players(world, site().getArenaRadius());
		int level = EnhancedClanBossSystem.lockedBossLevel(players.stream().mapToInt(ProgressionSystem::getLevel).toArray());
		int count = Math.max(1, players.size());
		// The bodies are created before anything is saved. If beginEncounter throws, they are
		// ended, so no loaded encounter is left without saved state.
		PainBossEncounter.Encounter e = PainBossEncounter.create(world, origin(), level, count, UUID.randomUUID(), null, true);
		if (e == null)
			return null;
		try {
			// Shared health pool across all seven paths
			double total = 7.0 * EnhancedClanBossSystem.desiredEffectiveHealth(PainBossRules.healthBase(), level, count);
			// The total becomes the locked damage-unit pool that recordDamage caps against. For
			// example, 500 effective health per path gives a total of 3500.
			state.beginEncounter(e.squad.id, e.controller.func_110124_au(), "pain_world_body", 0, level, count, e.controller.bossDamageDivisor(), world.func_82737_E(), 2, EnhancedClanBossSystem.healthToDamageUnits(total), World.field_234918_g_.func_240901_a_().toString(), site().getAnchor());
			e.committed = true;
			checkpoint(e);
			return e.controller;
		} catch (RuntimeException failure) {
			e.committed = false;
			PainBossEncounter.end(e);
			throw failure;
		}
	}

	/**
	 * Requires schema 1, 1 to 7 members, and a unique role from 0 to 6 with a unique id for each.
	 * Health must be finite and positive, and chakra and coordinates finite. Two members with role
	 * 3 fail.
	 */
	static boolean validRoster(CompoundNBT saved) {
		if (saved.func_74762_e("schema") != 1)
			return false;
		ListNBT members = saved.func_150295_c("members", 10);
		if (members.isEmpty() || members.size() > 7) return false;
		Set<Integer> roles = new HashSet<>();
		Set<UUID> ids = new HashSet<>();
		for (INBT entry : members) {
			CompoundNBT n = (CompoundNBT) entry;
			int role = n.func_74762_e("role");
			if (role < 0 || role > 6 || !roles.add(role) || !n.func_186855_b("id") || !ids.add(n.func_186857_a("id")))
				return false;
			if (!Float.isFinite(n.func_74760_g("health")) || n.func_74760_g("health") <= 0.0F || !Double.isFinite(n.func_74769_h("chakra"))
					|| !Double.isFinite(n.func_74769_h("x")) || !Double.isFinite(n.func_74769_h("y")) || !Double.isFinite(n.func_74769_h("z")))
				return false;
		}
		// A saved gedo entry is accepted only if role 6 is present, gedoUsed is set, and its
		// health and coordinates pass the same checks.
		if (saved.func_150297_b("gedo", 10)) {
			CompoundNBT g = saved.func_74775_l("gedo");
			if (!roles.contains(6) || !saved.func_74767_n("gedoUsed") || !Float.isFinite(g.func_74760_g("health"))
					|| g.func_74760_g("health") <= 0.0F || !Double.isFinite(g.func_74769_h("x")) || !Double.isFinite(g.func_74769_h("y"))
					|| !Double.isFinite(g.func_74769_h("z")))
				return false;
		}
		return true;
	}

	/**
	 * Skips uncommitted, ended or non-active encounters. Only living, non-removed members are
	 * saved, and their summed health divided by e.maximum gives the runtime fraction.
	 */
	static void checkpoint(PainBossEncounter.Encounter e) {
		if (!e.committed || e.ended)
			return;
		EnhancedClanBossSavedData.SiteState state = state(e.world);
		if (!e.squad.id.equals(state.getActiveEncounterId()))
			return;
		CompoundNBT n = new CompoundNBT();
		n.func_74768_a("schema", 1);
		n.func_74757_a("gedoUsed", e.gedoUsed);
		ListNBT members = new ListNBT();
		double hp = 0;
		for (PainPathEntity b : e.members)
			if (b.func_70089_S() && !b.field_70128_L) {
				members.add(b.saveBossRuntime());
				hp += b.func_110143_aJ();
			}
		n.func_218657_a("members", members);
		CompoundNBT gedo = OuterPathJutsu.saveBossGedo(e.controller);
		if (gedo != null)
			n.func_218657_a("gedo", gedo);
		state.setMultiMemberState(n);
		state.updateRuntime(hp / e.maximum, 1);
	}

	/**
	 * Stops casts and clears owned summons and effects of each member before the final checkpoint.
	 */
	static void suspend(PainBossEncounter.Encounter e) {
		for (PainPathEntity b : e.members) {
			PainCombat.interruptCasts(b);
			AnimalPathSummons.ownerCleanup(b);
			NarakaPathJutsu.ownerCleanup(b);
		}
		checkpoint(e);
	}

	/**
	 * Damage to a body outside the active, unfrozen, enabled encounter is cancelled. Otherwise
	 * units are capped first by the body's current health, then by the pool left. With health 10,
	 * a hit of 40 and divisor 2, only 20 health's worth counts.
	 */
	public static void recordDamage(LivingDamageEvent event) {
		if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F || !(event.getEntityLiving().field_70170_p instanceof ServerWorld))
			return;
		PainPathEntity body = (PainPathEntity) event.getEntityLiving();
		ServerWorld world = (ServerWorld) body.field_70170_p;
		EnhancedClanBossSavedData.SiteState state = state(world);
		if (!PainBossEncounter.active(body) || !body.squadId().equals(state.getActiveEncounterId()) || state.getFrozenLethalSnapshot() != null || state.isDisabled()) {
			event.setCanceled(true);
			return;
		}
		long remaining = state.getLockedEffectiveHealthUnits() - state.getTotalDamageUnits();
		long units = Math.min(remaining,
				EnhancedClanBossSystem.healthToDamageUnits(Math.min(body.func_110143_aJ(), event.getAmount()) * body.bossDamageDivisor()));
		// Once the pool is spent, damage still applies but is no longer recorded.
		if (units <= 0L)
			return;
		ServerPlayerEntity player = EnhancedClanBossSystem.resolveContributionPlayer(event.getSource(), body, world);
		// Damage by an ineligible or distant player is still recorded, with a null contributor.
		UUID contributor = eligible(player, world, origin(), site().getArenaRadius())
				&& EnhancedClanBossSystem.horizontalSurfaceDistance(body, player) <= site().getArenaRadius() ? player.func_110124_au() : null;
		state.recordContributionDamage(contributor, units);
	}

	/**
	 * HIGHEST priority lets this cancel the death before lower-priority listeners act on it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void death(LivingDeathEvent event) {
		if (event.isCanceled() || !PainBossEncounter.isNatural(event.getEntityLiving()) || !(event.getEntityLiving().field_70170_p instanceof ServerWorld))
			return;
		PainPathEntity body = (PainPathEntity) event.getEntityLiving();
		ServerWorld world = (ServerWorld) body.field_70170_p;
		PainBossEncounter.Encounter e = PainBossEncounter.find(body.squadId());
		EnhancedClanBossSavedData.SiteState state = state(world);
		if (e == null || !body.squadId().equals(state.getActiveEncounterId()))
			return;
		// Only the death of the last living member goes on; earlier members die normally.
		if (e.members.stream().anyMatch(b -> b != body && b.func_70089_S()))
			return;
		ServerPlayerEntity killer = EnhancedClanBossSystem.resolveContributionPlayer(event.getSource(), body, world);
		// Without an eligible killer in the arena the last path survives at 1 health
		if (!eligible(killer, world, origin(), site().getArenaRadius())
				|| EnhancedClanBossSystem.horizontalSurfaceDistance(body, killer) > site().getArenaRadius()
				|| state.getTotalDamageUnits() <= 0L) {
			event.setCanceled(true);
			body.func_70606_j(1.0F);
			return;
		}
		// The snapshot is frozen once. It holds the killer, the arena players within surface
		// distance and the tick. The death proceeds, and tickSite settles rewards later.
		if (state.getFrozenLethalSnapshot() == null) {
			List<UUID> eligible = new ArrayList<>();
			for (ServerPlayerEntity p : players(world, site().getArenaRadius()))
				if (EnhancedClanBossSystem.horizontalSurfaceDistance(body, p) <= site().getArenaRadius())
					eligible.add(p.func_110124_au());
			state.freezeLethalSnapshot(killer.func_110124_au(), eligible, world.func_82737_E());
		}
	}

	/**
	 * Next respawn is max(now, resolved + respawnTicks). With resolved 5000, respawnTicks 24000
	 * and now 6000, that gives 29000.
	 */
	private static void finish(ServerWorld world, EnhancedClanBossSavedData.SiteState state, long resolvedAt) {
		UUID id = state.getActiveEncounterId();
		PainBossEncounter.Encounter e = PainBossEncounter.find(id);
		if (e != null) {
			e.committed = false;
			PainBossEncounter.end(e);
		}
		// The death is recorded as processed for the encounter id before the state is cleared.
		state.recordProcessedDeath(id);
		state.finishEncounter(Math.max(world.func_82737_E(), resolvedAt + site().getRespawnTicks()));
	}

	/**
	 * Saving the world checkpoints each loaded natural encounter, so the saved roster matches
	 * current health.
	 */
	@SubscribeEvent
	public static void save(WorldEvent.Save event) {
		if (event.getWorld() instanceof ServerWorld)
			for (PainBossEncounter.Encounter e : PainBossEncounter.naturalEncounters((ServerWorld) event.getWorld()))
				checkpoint(e);
	}
}
