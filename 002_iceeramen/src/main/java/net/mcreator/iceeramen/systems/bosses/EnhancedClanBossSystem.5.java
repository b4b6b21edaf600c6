package net.mcreator.iceeramen.systems.bosses;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.PainWorldBoss;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers;
import net.minecraft.command.CommandSource;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanBossSystem {

	// Boss UUIDs that this system is currently adding to a world.
	private static final Set<UUID> AUTHORIZED_ENTITY_ADDS = new HashSet<>();

	public static int commandClear(CommandSource source) {
		return commandSiteClear(source, "enhanced_clan");
	}

	public static int commandSiteClear(CommandSource source, String siteId) {
		if (!requireAdmin(source)) return 0;
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
		if (site == null) {
			source.func_197021_a(new StringTextComponent("Unknown persistent boss site: "
					+ siteId + "."));
			return 0;
		}
		ServerWorld world = overworld(source);
		boolean enhancedClanSite = "enhanced_clan".equals(site.getSiteId());
		// The Enhanced Clan gauntlet is reset first. An active reward transaction aborts the whole
		// clear before any boss state changes.
		if (enhancedClanSite && !EnhancedClanWaveEncounterSystem.resetForAdministration(world)) {
			source.func_197021_a(new StringTextComponent(
					"The Enhanced Clan Gauntlet still owns an active reward transaction; "
							+ "clear was aborted safely."));
			return 0;
		}
		EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
		EnhancedClanBossSavedData.SiteState state = data.getOrCreateSite(site.getSiteId());
		// Loaded encounters are cancelled before any actor is removed. If cancellation fails, the
		// clear stops with the saved state untouched.
		if (!durablyCancelLoadedEncounters(source, source.func_197028_i(), state, site)) return 0;
		UUID encounterId = state.getActiveEncounterId();
		int removed = removeLoadedBosses(source.func_197028_i(), site);
		if (encounterId != null) closeBossBar(encounterId);
		// The Enhanced Clan site becomes available again immediately. Other sites wait for their
		// respawn ticks from now.
		state.finishEncounter(enhancedClanSite ? world.func_82737_E()
				: safeAdd(world.func_82737_E(), site.getRespawnTicks()));
		if (enhancedClanSite) EnhancedClanWaveEncounterSystem.restoreStarterAfterAdministration(world);
		source.func_197030_a(new StringTextComponent("Cleared the " + site.getSiteId()
				+ " boss encounter" + (removed > 0 ? " and removed "
						+ removed + " actor(s)." : ".")
				+ (enhancedClanSite ? " The trial keeper is ready."
						: " The five-minute respawn timer has started.")), true);
		return 1;
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity spawnNewEncounter(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site,
			List<ServerPlayerEntity> lockedPlayers, @Nullable String forcedTemplateId, boolean forced,
			BlockPos requestedOrigin) {
		if ("seven_paths_pain".equals(site.getSiteId())) {
			return PainWorldBoss.spawnNow(world, state);
		}
		PreparedEncounter prepared = prepareNewEncounter(
				world, state, site, lockedPlayers, forcedTemplateId, requestedOrigin);
		return prepared == null ? null
				: commitPreparedEncounter(world, state, site, prepared, forced);
	}

	@Nullable
	private static PreparedEncounter prepareNewEncounter(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site,
			List<ServerPlayerEntity> lockedPlayers, @Nullable String forcedTemplateId,
			BlockPos requestedOrigin) {
		// The seven_paths_pain site is rejected here as well, so it can only be spawned through
		// spawnNewEncounter's delegation.
		if (world == null || state == null || site == null
				|| "seven_paths_pain".equals(site.getSiteId())
				|| requestedOrigin == null || !world.func_175667_e(requestedOrigin)) return null;
		BlockPos origin = requestedOrigin.func_185334_h();
		List<String> roster = site.getTemplateIds();
		List<ServerPlayerEntity> eligible = sanitizeLockedPlayers(world, site, lockedPlayers, origin);
		// With no eligible players, the boss is still scaled for one player at level 30.
		int playerCount = Math.max(1, eligible.size());
		int level = eligible.isEmpty() ? 30 : lockedAverageLevel(eligible);
		int variantIndex;
		if (forcedTemplateId != null) {
			variantIndex = site.indexOfTemplate(forcedTemplateId);
			// A forced template that is not in this site's roster creates nothing.
			if (variantIndex < 0) return null;
		} else {
			// When repeats are prevented and the last index is valid, the roll covers one fewer
			// slot. For a 4-template roster with last index 2, the roll is 0 to 2. With 1 template
			// the range is 0, so Math.max keeps nextInt's bound at 1.
			int rollRange = site.preventsImmediateRepeat()
					&& state.getLastVariantIndex() >= 0 && state.getLastVariantIndex() < roster.size()
					? roster.size() - 1 : roster.size();
			variantIndex = chooseRosterVariant(roster.size(),
					site.preventsImmediateRepeat() ? state.getLastVariantIndex() : -1,
					world.field_73012_v.nextInt(Math.max(1, rollRange)));
		}
		String templateId = roster.get(variantIndex);
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
		double incomingMultiplier = incomingDamageMultiplier(
				template.getHealthBase(), level, playerCount);
		long lockedEffectiveHealthUnits = healthToDamageUnits(
				desiredEffectiveHealth(template.getHealthBase(), level, playerCount));
		UUID encounterId = UUID.randomUUID();
		// New encounters start under rules version 2, at full health (fraction 1.0), in phase 1.
		ShinobiNpcEntity.CustomEntity boss = prepareBoss(world, site, templateId, variantIndex,
				encounterId, level, playerCount, incomingMultiplier, 2, lockedEffectiveHealthUnits,
				1.0D, 1, world.func_82737_E(), origin);
		if (boss == null) return null;
		return new PreparedEncounter(boss, encounterId, templateId, variantIndex, level,
				playerCount, incomingMultiplier, lockedEffectiveHealthUnits, origin);
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity commitPreparedEncounter(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site,
			PreparedEncounter prepared, boolean forced) {
		if (world == null || state == null || site == null || prepared == null
				|| !prepared.isUsableFor(world, site)) {
			if (prepared != null) prepared.discard();
			return null;
		}
		// A prepared boss that fails admission is discarded, so its unadded actor is removed
		// rather than leaked.
		if (!admitPreparedEncounter(world, site, prepared)) {
			prepared.discard();
			return null;
		}
		return activatePreparedEncounter(world, state, site, prepared, forced);
	}

	private static boolean admitPreparedEncounter(ServerWorld world,
			PersistentBossSiteDefinition site, PreparedEncounter prepared) {
		if (prepared == null || !prepared.isUsableFor(world, site)
				|| prepared.isAdmitted()) return false;
		if (!admitPreparedBoss(world, prepared.boss)) return false;
		prepared.markAdmitted();
		return true;
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity activatePreparedEncounter(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site,
			PreparedEncounter prepared, boolean forced) {
		if (world == null || state == null || site == null || prepared == null
				|| !prepared.isUsableFor(world, site) || !prepared.isAdmitted()) {
			if (prepared != null) prepared.discard();
			return null;
		}

		ShinobiNpcEntity.CustomEntity boss = prepared.boss;
		// Commit is marked before the saved state records the encounter. A later failure, such as
		// the ownership exception below, can no longer make a discard remove the actor now stored
		// as active.
		prepared.markCommitted();
		state.beginEncounter(prepared.encounterId, boss.func_110124_au(), prepared.templateId,
				prepared.variantIndex, prepared.level, prepared.playerCount,
				prepared.incomingMultiplier, world.func_82737_E(), 2,
				prepared.lockedEffectiveHealthUnits, dimensionId(world), prepared.origin);
		if (!reconcileSinglePlayerOwner(state, boss)) {
			throw new IllegalStateException(
					"Prepared single-player boss ownership did not match its actor.");
		}
		writeContributionMirror(boss, state);
		assignTarget(world, site, state, boss, true);
		updateBossBar(world, site, prepared.encounterId, boss, 1);
		world.func_195598_a(ParticleTypes.field_197601_L,
				boss.func_226277_ct_(), boss.func_226278_cu_() + 1.0D, boss.func_226281_cx_(),
				32, 0.8D, 0.65D, 0.8D, 0.05D);
		world.func_184133_a(null, boss.func_233580_cy_(), SoundEvents.field_187855_gD,
				SoundCategory.HOSTILE, forced ? 0.8F : 0.65F, 1.2F);
		return boss;
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity restoreActiveBoss(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site) {
		// An encounter is only rebuilt in the world it was recorded in. The rebuilt boss uses the
		// saved locked level, player count, health and phase, not the current players.
		if (!state.hasActiveEncounter() || !isActiveEncounterWorld(state, world)) return null;
		ShinobiNpcEntity.CustomEntity boss = createBoss(world, site,
				state.getActiveTemplateId(), state.getActiveVariantIndex(),
				state.getActiveEncounterId(), state.getLockedLevel(), state.getLockedPlayerCount(),
				state.getEffectiveHealthMultiplier(), state.getEncounterRulesVersion(),
				state.getLockedEffectiveHealthUnits(), state.getHealthFraction(), state.getPhase(),
				state.getActiveSinceTick(), activeOrigin(state, site));
		if (boss != null) {
			UUID singlePlayerOwner = state.getSinglePlayerOwnerId();
			// Single-player ownership and markers are reapplied from saved state because a rebuilt
			// actor does not carry them.
			if (singlePlayerOwner != null) {
				boss.setOwnerUUID(singlePlayerOwner);
				SinglePlayerEncounterMarkers.markPersistentBoss(boss, site.getSiteId(),
						state.getActiveEncounterId());
				boss.func_110163_bv();
			}
			state.bindRecoveredEntity(boss.func_110124_au());
			writeContributionMirror(boss, state);
			assignTarget(world, site, state, boss, true);
		}
		return boss;
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity createBoss(ServerWorld world,
			PersistentBossSiteDefinition site, String templateId, int variantIndex,
			UUID encounterId, int level, int playerCount, double incomingMultiplier,
			int encounterRulesVersion, long lockedEffectiveHealthUnits, double retainedHealthFraction,
			int retainedPhase, long activeSince, BlockPos requestedOrigin) {
		ShinobiNpcEntity.CustomEntity boss = prepareBoss(world, site, templateId, variantIndex,
				encounterId, level, playerCount, incomingMultiplier, encounterRulesVersion,
				lockedEffectiveHealthUnits, retainedHealthFraction, retainedPhase, activeSince,
				requestedOrigin);
		if (boss != null && admitPreparedBoss(world, boss)) return boss;
		// A boss that was prepared but not admitted is removed, so a failed restore leaves no
		// stray actor.
		if (boss != null) boss.func_70106_y();
		return null;
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity prepareBoss(ServerWorld world,
			PersistentBossSiteDefinition site, String templateId, int variantIndex,
			UUID encounterId, int level, int playerCount, double incomingMultiplier,
			int encounterRulesVersion, long lockedEffectiveHealthUnits, double retainedHealthFraction,
			int retainedPhase, long activeSince, BlockPos requestedOrigin) {
		if (world == null || site == null || encounterId == null || requestedOrigin == null
				|| !world.func_175667_e(requestedOrigin) || !site.ownsTemplate(templateId)) return null;
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
		ShinobiNpcEntity.CustomEntity boss = ShinobiNpcEntity.createForTemplate(world, templateId);
		// Level is held to 30..100 and player count to at least 1 before any scaling uses them.
		int lockedLevel = clamp(level, 30, 100);
		int lockedPlayers = Math.max(1, playerCount);
		boss.configure(template, lockedLevel, null,
				"enhanced_clan".equals(site.getSiteId())
						? "enhanced_clan_boss" : "persistent_world_boss");
		double storedHealth = storedBossHealth(template.getHealthBase(), lockedLevel, lockedPlayers);
		boss.func_110148_a(Attributes.field_233818_a_).func_111128_a(storedHealth);
		// Only the ems_uchiha site keeps the template's configured attack damage. Every other site
		// uses a flat 10.
		boss.func_110148_a(Attributes.field_233823_f_).func_111128_a(persistentBossAttackDamage(
				site.getSiteId(), boss.func_110148_a(Attributes.field_233823_f_).func_111125_b()));
		boss.func_110148_a(Attributes.field_233819_b_).func_111128_a(64.0D);
		boss.func_110163_bv();
		boss.setEncounterTeamId("persistent_boss:" + site.getSiteId() + ":" + encounterId);
		writeEncounterTags(boss, site, encounterId, variantIndex, lockedLevel, lockedPlayers,
				incomingMultiplier, encounterRulesVersion, lockedEffectiveHealthUnits,
				retainedPhase, activeSince, dimensionId(world), requestedOrigin);
		if (!placeAtOrigin(world, requestedOrigin, boss)) {
			boss.func_70106_y();
			return null;
		}
		// Restored health is at least 1 and never above the boss's maximum, so a saved fraction of
		// 0 cannot spawn a dead boss.
		float retainedHealth = (float) Math.max(1.0D, storedHealth * clampFraction(retainedHealthFraction));
		boss.func_70606_j(Math.min(boss.func_110138_aP(), retainedHealth));
		// The saved phase is clamped to the template's phase count, so an out-of-range saved value
		// still maps to a real phase.
		int phaseNumber = clamp(retainedPhase, 1, template.getCombatPhases().size());
		NpcCombatPhase phase = template.getCombatPhase(phaseNumber);
		boss.applyCombatPhaseVisual(phase);
		return boss;
	}

	static double persistentBossAttackDamage(String siteId, double configuredAttackDamage) {
		return "ems_uchiha".equals(siteId) ? configuredAttackDamage : 10.0D;
	}

	private static boolean admitPreparedBoss(ServerWorld world, ShinobiNpcEntity.CustomEntity boss) {
		// A boss built for another world is never added here. The UUID is never authorized for a
		// world it does not belong to.
		if (world == null || boss == null || boss.field_70170_p != world) return false;
		AUTHORIZED_ENTITY_ADDS.add(boss.func_110124_au());
		boolean added;
		try {
			// The add can fail by returning false or by throwing. On a throw the actor is removed
			// and logged, so no half-added boss is left behind.
			added = world.func_217376_c(boss);
		} catch (RuntimeException exception) {
			IceeramenMod.LOGGER.error("Persistent boss entity admission failed for {} in {}.",
					boss.getTemplateId(), dimensionId(world), exception);
			boss.func_70106_y();
			added = false;
		} finally {
			AUTHORIZED_ENTITY_ADDS.remove(boss.func_110124_au());
		}
		// Only an actor the world actually accepted is registered as a loaded boss.
		if (added) registerLoadedBoss(world, boss);
		return added;
	}

	/**
	 * Lifecycle is prepared, then admitted, then committed. Admission happens at most once, and
	 * commit requires admission. After commit or discard the encounter is consumed and no longer
	 * usable.
	 */
	private static final class PreparedEncounter {

		private final ShinobiNpcEntity.CustomEntity boss;

		private final UUID encounterId;

		private final String templateId;

		private final int variantIndex;

		private final int level;

		private final int playerCount;

		private final double incomingMultiplier;

		private final long lockedEffectiveHealthUnits;

		private final BlockPos origin;

		private boolean admitted;

		private boolean consumed;

		private PreparedEncounter(ShinobiNpcEntity.CustomEntity boss, UUID encounterId,
				String templateId, int variantIndex, int level, int playerCount,
				double incomingMultiplier, long lockedEffectiveHealthUnits,
				BlockPos origin) {
			this.boss = boss;
			this.encounterId = encounterId;
			this.templateId = templateId;
			this.variantIndex = variantIndex;
			this.level = level;
			this.playerCount = playerCount;
			this.incomingMultiplier = incomingMultiplier;
			this.lockedEffectiveHealthUnits = lockedEffectiveHealthUnits;
			this.origin = origin == null ? null : origin.func_185334_h();
		}

		private boolean isUsableFor(ServerWorld world, PersistentBossSiteDefinition site) {
			return !this.consumed && this.boss != null && this.encounterId != null
					&& this.origin != null && world != null && world.func_175667_e(this.origin)
					&& site != null && site.ownsTemplate(this.templateId);
		}

		private void markCommitted() {
			if (!this.admitted) {
				throw new IllegalStateException("A prepared boss must be admitted before activation.");
			}
			this.consumed = true;
		}

		private boolean isAdmitted() {
			return this.admitted;
		}

		private void markAdmitted() {
			if (this.consumed || this.admitted) {
				throw new IllegalStateException("A prepared boss can only be admitted once.");
			}
			this.admitted = true;
		}

		/**
		 * Once committed, the boss belongs to the live encounter. Discard then only marks it
		 * consumed and leaves the actor alive.
		 */
		private void discard() {
			if (!this.consumed && this.boss != null) this.boss.func_70106_y();
			this.consumed = true;
		}
	}

	private static void tickActiveBoss(ServerWorld world, EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site, ShinobiNpcEntity.CustomEntity boss, long now) {
		if (!isEncounterActor(boss) || !boss.func_70089_S()) return;
		if (!restoreActorContributionMirror(boss, state)) {
			freezeBossForDeferredCleanup(boss);
			closeBossBar(encounterId(boss));
			return;
		}
		ensureEncounterTags(boss, state, site);
		// A frozen lethal snapshot takes priority over health reconciliation. The boss is
		// suspended and no phase or bar updates run.
		if (state.getFrozenLethalSnapshot() != null) {
			suspendForFrozenSettlement(boss, state.getActiveEncounterId());
			return;
		}
		if (!reconcileContributionHealth(boss, state)) {
			freezeBossForDeferredCleanup(boss);
			closeBossBar(encounterId(boss));
			return;
		}
		BlockPos origin = activeOrigin(state, site);
		// A boss that leaves the arena radius, measured from the active origin, is pulled back
		// before its phase is computed.
		if (surfaceDistanceToOrigin(boss, origin) > site.getArenaRadius()) {
			returnToOrigin(world, origin, boss);
		}
		double fraction = healthFraction(boss);
		int phase = phaseForTemplate(boss.getTemplate(), fraction);
		boolean emsBoss = "ems_uchiha_world_boss".equals(boss.getTemplateId());
		if (emsBoss) {
			// The EMS boss holds its phase while the gate runs and advances at most one phase at a time.
			phase = isEmsPhaseGateActive(boss) ? boss.getCombatPhaseNumber()
					: sequentialPhaseAdvance(boss.getCombatPhaseNumber(), phase, 6);
		}
		if (phase != boss.getPersistentData().func_74762_e("iceeramen_enhanced_clan_boss_phase")) {
			transitionPhase(world, boss, phase);
			if (emsBoss) startEmsPhaseGate(boss, now);
		}
		state.updateRuntime(fraction, phase);
		assignTarget(world, site, state, boss, false);
		updateBossBar(world, site, state.getActiveEncounterId(), boss, phase);
		updateContributionBars(world, site, state.getActiveEncounterId(), boss, state);
	}

	/**
	 * Phases never go backwards and rise by at most one per call. With current 2 and health
	 * implying 5, the result is 3. With health implying 1, it stays 2. Both inputs are clamped to
	 * 1..phaseCount, with phaseCount at least 1.
	 */
	static int sequentialPhaseAdvance(int currentPhase, int healthImpliedPhase, int phaseCount) {
		int boundedCount = Math.max(1, phaseCount);
		int current = clamp(currentPhase, 1, boundedCount);
		int implied = clamp(healthImpliedPhase, 1, boundedCount);
		return Math.max(current, Math.min(implied, current + 1));
	}

	static boolean phaseTransitionGateActive(long now, long gateUntil) {
		// A negative tick is never treated as gated. The gate holds while gateUntil is still ahead
		// of now.
		return now >= 0L && gateUntil > now;
	}

	private static void startEmsPhaseGate(ShinobiNpcEntity.CustomEntity boss, long now) {
		if (boss == null || !"ems_uchiha_world_boss".equals(boss.getTemplateId())) return;
		// The gate lasts 20 ticks from the phase change.
		boss.getPersistentData().func_74772_a("iceeramen_ems_phase_gate_until",
				safeAdd(now, 20L));
	}

	public static boolean isEmsPhaseGateActive(@Nullable ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null || boss.field_70170_p == null
				|| !"ems_uchiha_world_boss".equals(boss.getTemplateId())) return false;
		// A missing key reads as 0, so a boss that never changed phase is not gated.
		long until = boss.getPersistentData().func_74763_f("iceeramen_ems_phase_gate_until");
		boolean active = phaseTransitionGateActive(boss.field_70170_p.func_82737_E(), until);
		// Reading the gate also removes an expired timestamp, so the check has a side effect on
		// the boss's persistent data.
		if (!active && until != 0L) boss.getPersistentData().func_82580_o("iceeramen_ems_phase_gate_until");
		return active;
	}

}
