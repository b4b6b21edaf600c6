package net.mcreator.iceeramen.systems.bosses;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.PainBossEncounter;
import net.mcreator.iceeramen.systems.jutsu.PainWorldBoss;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.missions.NpcSusanooCombatPolicy;
import net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy;
import net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ClassInheritanceMultiMap;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Boss-bar, damage, contribution, reward, and lifecycle runtime for
 * persistent bosses.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanBossSystem {
    /**
     * Entity adds held in this set are dropped when the server stops, so none carry over to the
     * next server started in the same process.
     */
    private static final Set<UUID> AUTHORIZED_ENTITY_ADDS = new HashSet<>();
    private static final Map<UUID, CustomEntity> DEFERRED_LIFECYCLE_CLEANUPS = new HashMap<>();
    /**
     * Keyed by world instance, so the entry is removed on world unload to avoid holding a
     * reference to an unloaded world.
     */
    private static final Map<ServerWorld, LoadedBossIndex> LOADED_BOSS_INDEXES = new HashMap<>();
    /**
     * Reset on overworld unload and on server stop.
     */
    private static boolean deferredLifecycleMarkerScanRequired;

    /**
     * Divides incoming damage by the boss's incoming-damage multiplier.
     * Soul-removal damage is kept unchanged.
     */
    static float storedIncomingDamage(
        DamageSource source,
        float amount,
        double incomingMultiplier
    ) {
        // Example: 30 damage with multiplier 2.0 stores 15. A negative quotient is raised to 0.
        // Soul-removal damage skips the division entirely.
        return ElementalJutsuDamage.isSoulRemoval(source)
            ? amount
            : (float) Math.max(0.0D, amount / incomingMultiplier);
    }

    /**
     * Threat damage used for contribution tracking. Soul-removal damage is
     * scaled up by the incoming-damage multiplier (capped at
     * {@link Float#MAX_VALUE}); other damage is used as is.
     */
    static float nominalThreatDamage(
        DamageSource source,
        float amount,
        double incomingMultiplier
    ) {
        if (ElementalJutsuDamage.isSoulRemoval(source)) {
            // Example: 10 soul-removal damage with multiplier 4.0 counts as 40 threat. The cap
            // keeps a very large product from becoming an infinite float.
            return (float) Math.min(
                Float.MAX_VALUE,
                amount * incomingMultiplier
            );
        }

        return amount;
    }

    /**
     * Runs at highest priority so suspended or gated bosses cancel the attack before
     * lower-priority handlers react to it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event == null || event.isCanceled() || event.getEntityLiving() == null) {
            return;
        }

        if (event.getEntityLiving() instanceof CustomEntity) {
            CustomEntity targetBoss = (CustomEntity) event.getEntityLiving();
            // While suspended or inside the EMS phase gate, the boss cannot be attacked at all.
            if (isLifecycleSuspended(targetBoss)
                || isEmsPhaseGateActive(targetBoss)) {
                event.setCanceled(true);
                return;
            }
        }

        CustomEntity sourceBoss = resolveResponsibleBoss(
            event.getSource(),
            event.getEntityLiving().field_70170_p
        );
        // A suspended boss also cannot deal damage, whatever its target.
        if (isLifecycleSuspended(sourceBoss)) {
            event.setCanceled(true);
        }
    }

    /**
     * Lowest priority, so scaling applies to the amount left after every other handler has
     * adjusted it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // The negated comparison also rejects NaN amounts.
        if (event == null || event.isCanceled()
            || !(event.getAmount() > 0.0F)
            || !Float.isFinite(event.getAmount())) {
            return;
        }

        LivingEntity target = event.getEntityLiving();

        if (target instanceof CustomEntity
            && isEncounterActor((CustomEntity) target)
            && target.field_70170_p instanceof ServerWorld) {
            CustomEntity boss = (CustomEntity) target;

            if (isLifecycleSuspended(boss)) {
                event.setCanceled(true);
                return;
            }

            ServerWorld world = (ServerWorld) target.field_70170_p;

            float nominalDamage = event.getAmount();

            double incomingMultiplier =
                readIncomingDamageMultiplier(boss);

            /*
             * Resolve the attacker first so its threat is recorded
             * before the damage is scaled down.
             */
            ServerPlayerEntity attacker = null;

            try {
                attacker = resolveResponsiblePlayer(
                    event.getSource(),
                    target,
                    world
                );
            } catch (RuntimeException ignored) {
                /*
                 * If ownership cannot be resolved safely,
                 * skip threat tracking for this hit.
                 */
            }

            // Threat uses the nominal amount before the multiplier and Susanoo reduce it, so
            // scaled-down hits still count fully toward contribution.
            if (attacker != null) {
                float nominalThreat =
                    nominalThreatDamage(
                        event.getSource(),
                        nominalDamage,
                        incomingMultiplier
                    );

                recordIncomingThreat(
                    boss,
                    attacker,
                    nominalThreat,
                    world.func_82737_E()
                );
            }

            // The order matters: the multiplier is divided out first, then the Susanoo defense
            // reduces what remains.
            float storedDamage =
                storedIncomingDamage(
                    event.getSource(),
                    nominalDamage,
                    incomingMultiplier
                );

            /* Apply the template's Susanoo defense to the stored damage. */

            event.setAmount(applyEmsSusanooDefense(
                boss.getTemplateId(),
                boss.getCombatPhaseNumber(),
                event.getSource(),
                storedDamage
            ));
        }

        // This runs for every target, players included. Only damage dealt by a boss to something
        // other than itself is boosted.
        CustomEntity sourceBoss = resolveResponsibleBoss(
            event.getSource(),
            target.field_70170_p
        );

        if (sourceBoss != null
            && sourceBoss != target) {
            if (isLifecycleSuspended(sourceBoss)) {
                event.setCanceled(true);
                return;
            }

            // Example: 8 damage from a boss in a phase with scale 1.5 becomes 8 × 1.0625 × 1.5 =
            // 12.75.
            event.setAmount((float) Math.max(
                0.0D,
                event.getAmount()
                    * 1.0625D
                    * combatPhaseDamageScale(sourceBoss)
            ));
        }
    }

    private static double combatPhaseDamageScale(CustomEntity boss) {
        // Bosses without a template deal damage at the neutral scale of 1.0.
        if (boss == null || boss.getTemplate() == null) {
            return 1.0D;
        }

        int phase = clamp(
            boss.getCombatPhaseNumber(),
            1,
            boss.getTemplate().getCombatPhases().size()
        );

        return boss.getTemplate()
            .getCombatPhase(phase)
            .getDamageScale();
    }

    /**
     * The EMS Uchiha world boss reduces damage through its Susanoo when the
     * source can be reduced; other templates use the Madara defense policy.
     */
    static float applyEmsSusanooDefense(
        String templateId,
        int phaseNumber,
        DamageSource source,
        float incomingDamage
    ) {
        // Negative, NaN and infinite inputs are rejected rather than passed on to either defense
        // policy.
        if (!Float.isFinite(incomingDamage) || incomingDamage < 0.0F) {
            throw new IllegalArgumentException(
                "EMS Susanoo incoming damage must be finite and non-negative.");
        }

        if ("ems_uchiha_world_boss".equals(templateId)) {
            if (!SusanooModeSystem.canReduceDamage(source)) {
                return incomingDamage;
            }

            return EmsUchihaBossDefinition.applySusanooDamageReduction(
                incomingDamage,
                phaseNumber
            );
        }

        return NpcSusanooCombatPolicy.applyMadaraDefense(
            templateId,
            phaseNumber,
            source,
            incomingDamage
        );
    }

    /**
     * Records final damage against a persistent boss as contribution. Damage
     * to the natural Pain world boss is handed to {@link PainWorldBoss}.
     */
    public static void recordFinalDamage(LivingDamageEvent event) {
        // The natural Pain boss is handed off before the cancel and amount checks, so
        // PainWorldBoss also receives cancelled and zero-damage events.
        if (event != null
            && PainBossEncounter.isNatural(event.getEntityLiving())) {
            PainWorldBoss.recordDamage(event);
            return;
        }
        if (event == null || event.isCanceled()
            || !(event.getAmount() > 0.0F)
            || !Float.isFinite(event.getAmount())
            || !(event.getEntityLiving() instanceof CustomEntity)
            || !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
            return;
        }

        CustomEntity boss = (CustomEntity) event.getEntityLiving();
        if (!isEncounterActor(boss)) {
            return;
        }

        ServerWorld world = (ServerWorld) boss.field_70170_p;
        PersistentBossSiteDefinition site = siteForActor(boss);
        UUID encounterId = encounterId(boss);
        // A boss that lost its site or encounter id takes no damage and is frozen until deferred
        // cleanup.
        if (site == null || encounterId == null) {
            event.setCanceled(true);
            freezeBossForDeferredCleanup(boss);
            return;
        }

        EnhancedClanBossSavedData.SiteState state =
            EnhancedClanBossSavedData.get(world).getOrCreateSite(
                site.getSiteId());
        // Damage counts only for the site's active encounter in its own world. It does not count
        // under legacy rules, after a lethal snapshot is frozen, or while the boss is suspended.
        if (!encounterId.equals(state.getActiveEncounterId())
            || !isActiveEncounterWorld(state, world)
            || state.isLegacyRulesEncounter()
            || state.getFrozenLethalSnapshot() != null
            || isLifecycleSuspended(boss)) {
            event.setCanceled(true);
            return;
        }

        // A value of 0 means this hit triggers no EMS phase change.
        int emsPhaseToActivate = 0;
        double expectedHealthFraction = 0.0D;
        if ("ems_uchiha".equals(site.getSiteId())) {
            int currentPhase =
                clamp(boss.getCombatPhaseNumber(), 1, 6);
            // The EMS boss has phases 1 to 6. A single hit is clamped so it cannot carry health
            // past the next phase boundary.
            double boundedDamage =
                EmsUchihaBossDefinition.clampDamageToNextPhase(
                    currentPhase,
                    boss.func_110143_aJ(),
                    boss.func_110138_aP(),
                    event.getAmount());

            event.setAmount((float) boundedDamage);
            // A fully clamped hit leaves the event uncancelled at 0 damage and records no
            // contribution.
            if (boundedDamage <= 0.0D) {
                return;
            }

            float expectedHealth =
                boss.func_110143_aJ() - event.getAmount();
            // Phase 6 is the last phase, so no further transition is checked from it.
            if (currentPhase < 6
                && expectedHealth
                    <= EmsUchihaBossDefinition
                        .nextPhaseBoundaryHealth(
                            currentPhase,
                            boss.func_110138_aP())) {
                emsPhaseToActivate = currentPhase + 1;
                // A boss with zero max health reports full health instead of dividing by zero.
                expectedHealthFraction =
                    boss.func_110138_aP() <= 0.0F
                        ? 1.0D
                        : clampFraction(
                            expectedHealth
                                / (double) boss.func_110138_aP());
            }
        }

        long damageUnits = effectiveDamageUnits(
            event.getAmount(),
            boss.func_110143_aJ(),
            readIncomingDamageMultiplier(boss));
        long remaining = Math.max(
            0L,
            state.getLockedEffectiveHealthUnits()
                - state.getTotalDamageUnits());
        // Capping at the remaining locked health keeps the recorded total from ever exceeding the
        // locked effective health.
        damageUnits = Math.min(damageUnits, remaining);
        if (damageUnits <= 0L) {
            return;
        }

        ServerPlayerEntity contributor = null;
        try {
            ServerPlayerEntity responsible = resolveResponsiblePlayer(
                event.getSource(),
                boss,
                world);
            if (isContributionEligible(responsible, world, site, boss)) {
                contributor = responsible;
            }

            // Damage from ineligible or unknown sources is still recorded under a null id, so the
            // total keeps advancing.
            state.recordContributionDamage(
                contributor == null ? null : contributor.func_110124_au(),
                damageUnits);
            if (emsPhaseToActivate > 0) {
                transitionPhase(world, boss, emsPhaseToActivate);
                state.updateRuntime(
                    expectedHealthFraction,
                    emsPhaseToActivate);
                startEmsPhaseGate(boss, world.func_82737_E());
            }
            writeContributionMirror(boss, state);
        } catch (RuntimeException exception) {
            event.setCanceled(true);
            state.disableForValidation("Contribution tracking failed: "
                + safeFailureMessage(exception));
            closeBossBar(encounterId);
            freezeBossForDeferredCleanup(boss);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null || !(event.getEntityLiving() instanceof CustomEntity)
            || !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
            return;
        }

        CustomEntity boss = (CustomEntity) event.getEntityLiving();
        if (!isEncounterActor(boss)) {
            return;
        }
        /* A single-player persistent boss may only die while local
           single-player and its progression bosses are enabled. */
        if (SinglePlayerEncounterMarkers.isPersistentBoss(boss)) {
            SinglePlayerAdventureConfig.Values spConfig = SinglePlayerAdventureConfig.values();
            if (!LocalSinglePlayerPolicy.isEnabledFor((ServerWorld) boss.field_70170_p)
                || !spConfig.enabled.get() || !spConfig.progressionBossesEnabled.get()) {
                // The boss is kept alive rather than killed when single-player progression is off
                // or the world is not local single-player.
                cancelBossDeath(event, boss);
                freezeBossForDeferredCleanup(boss);
                return;
            }
        }

        ServerWorld world = (ServerWorld) boss.field_70170_p;
        EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
        PersistentBossSiteDefinition site = siteForActor(boss);
        UUID encounterId = encounterId(boss);
        if (site == null || encounterId == null) {
            cancelBossDeath(event, boss);
            return;
        }

        EnhancedClanBossSavedData.SiteState state =
            data.getOrCreateSite(site.getSiteId());

        // Before phase 6, a lethal hit on an active EMS encounter becomes a phase transition
        // instead of a death.
        if ("ems_uchiha".equals(site.getSiteId())
            && encounterId.equals(state.getActiveEncounterId())
            && isActiveEncounterWorld(state, world)
            && !state.isLegacyRulesEncounter()
            && state.getFrozenLethalSnapshot() == null) {
            int currentPhase =
                clamp(boss.getCombatPhaseNumber(), 1, 6);

            if (currentPhase < 6) {
                cancelBossDeath(event, boss);

                int nextPhase = currentPhase + 1;

                /* Hold the boss at the next phase boundary (at least one
                   health point) before switching to the next phase. */
                boss.func_70606_j(Math.max(
                    1.0F,
                    EmsUchihaBossDefinition
                        .nextPhaseBoundaryHealth(
                            currentPhase,
                            boss.func_110138_aP())));

                transitionPhase(world, boss, nextPhase);
                state.updateRuntime(healthFraction(boss), nextPhase);
                startEmsPhaseGate(boss, world.func_82737_E());

                // Contribution health is reconciled after the health reset, so the mirror matches
                // the health the boss was held at.
                reconcileContributionHealth(boss, state);
                writeContributionMirror(boss, state);
                return;
            }
        }

        try {
            ServerPlayerEntity killer = resolveResponsiblePlayer(
                event.getSource(), boss, world);
            // Death is allowed only when the killer is an eligible contributor in the active,
            // non-legacy encounter. Otherwise the boss survives.
            if (!encounterId.equals(state.getActiveEncounterId())
                || !isActiveEncounterWorld(state, world)
                || state.isLegacyRulesEncounter()
                || !isContributionEligible(killer, world, site, boss)) {
                cancelBossDeath(event, boss);
                return;
            }

            EnhancedClanBossSavedData.FrozenLethalSnapshot frozen =
                state.getFrozenLethalSnapshot();
            if (frozen == null) {
                // A boss with no recorded damage cannot die.
                if (state.getTotalDamageUnits() <= 0L) {
                    cancelBossDeath(event, boss);
                    return;
                }

                List<UUID> validPlayers = new ArrayList<>();

                // EMS rewards go to everyone who recorded contribution. Other sites reward the
                // eligible players within the arena radius at the moment of the kill.
                if ("ems_uchiha".equals(site.getSiteId())) {
                    validPlayers.addAll(
                        state.getContributionSnapshot()
                            .getContributionDamage()
                            .keySet());
                } else {
                    for (ServerPlayerEntity player
                        : collectEligiblePlayers(
                        world,
                        site,
                        boss,
                        site.getArenaRadius())) {
                        validPlayers.add(player.func_110124_au());
                    }
                }

                // The snapshot is frozen before settlement, so a retried settlement reuses the
                // same killer, player list and time.
                frozen = state.freezeLethalSnapshot(
                    killer.func_110124_au(),
                    validPlayers,
                    world.func_82737_E());

                writeContributionMirror(boss, state);
            } else if (!killer.func_110124_au().equals(
                frozen.getFinalKillerId())) {
                cancelBossDeath(event, boss);
                suspendForFrozenSettlement(boss, encounterId);
                return;
            }

            EconomyLedger.PersistentBossRewardSettlementSnapshot result =
                settleFrozenSnapshot(
                    world,
                    site,
                    encounterId,
                    frozen);
            // A missing or cancelled settlement keeps the boss alive and suspended for a later
            // retry.
            if (result == null || result.isCancelled()) {
                cancelBossDeath(event, boss);
                suspendForFrozenSettlement(boss, encounterId);
                return;
            }

            completeFrozenSettlement(
                world,
                state,
                site,
                encounterId,
                frozen,
                false);
            // The reward-pending flag is cleared only after settlement completes.
            boss.getPersistentData().func_82580_o(
                "iceeramen_persistent_boss_reward_pending");
            cleanupBossLifecycle(boss);
        } catch (RuntimeException ignored) {
            // A failure always keeps the boss alive. It is suspended only when a frozen snapshot
            // already exists to settle later.
            cancelBossDeath(event, boss);
            if (state.getFrozenLethalSnapshot() != null) {
                suspendForFrozenSettlement(boss, encounterId);
            }
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (!(event.getWorld() instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        // Bosses are copied into an array first, so cleanup runs over a fixed list rather than the
        // live entity stream.
        Entity[] loaded = world.getEntities()
            .filter(entity -> entity instanceof CustomEntity
                && suppressesGenericNpcRewards(
                (CustomEntity) entity))
            .toArray(Entity[]::new);

        for (Entity entity : loaded) {
            CustomEntity boss = (CustomEntity) entity;
            closeBossBar(encounterId(boss));
            cleanupBossLifecycleLocal(boss);
        }

        /* Drop deferred cleanups and the loaded-boss index for this world. */
        discardDeferredLifecycleCleanup(world);
        LOADED_BOSS_INDEXES.remove(world);
        // Unloading the overworld also resets the global marker-scan flag and hides every boss
        // bar.
        if (World.field_234918_g_.equals(world.func_234923_W_())) {
            deferredLifecycleMarkerScanRequired = false;
            hideAllBossBars();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Clears all static state, so nothing leaks into the next server started in the same
        // process.
        hideAllBossBars();
        AUTHORIZED_ENTITY_ADDS.clear();
        DEFERRED_LIFECYCLE_CLEANUPS.clear();
        LOADED_BOSS_INDEXES.clear();
        deferredLifecycleMarkerScanRequired = false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event == null || !(event.getWorld() instanceof ServerWorld)
            || !(event.getChunk() instanceof Chunk)) {
            return;
        }

        List<CustomEntity> bosses = new ArrayList<>();
        // Bosses are gathered before cleanup, so the chunk's entity sections are not walked while
        // cleanup runs.
        for (ClassInheritanceMultiMap<Entity> section
            : ((Chunk) event.getChunk()).func_177429_s()) {
            for (Entity entity : section) {
                // Dedicated wave combatants are cleaned up on chunk unload as well as
                // reward-suppressing bosses.
                if (entity instanceof CustomEntity
                    && (suppressesGenericNpcRewards(
                    (CustomEntity) entity)
                    || EnhancedClanWaveEncounterSystem
                        .isDedicatedCombatantTemplate(
                            ((CustomEntity) entity).getTemplateId()))) {
                    bosses.add((CustomEntity) entity);
                }
            }
        }

        for (CustomEntity boss : bosses) {
            cleanupBossLifecycleLocal(boss);
        }
    }

    /**
     * Tracks the boss's current player target and counts offensive actions
     * taken against it.
     */
    public static void onOffensiveAction(CustomEntity npc, LivingEntity target) {
        if (!isEncounterActor(npc) || !(target instanceof ServerPlayerEntity)
            || npc.field_70170_p == null || npc.field_70170_p.func_201670_d()) {
            return;
        }

        CompoundNBT data = npc.getPersistentData();
        UUID targetId = target.func_110124_au();
        long now = npc.field_70170_p.func_82737_E();

        // Switching to a different target restarts the target start time and resets the action
        // count to 0.
        if (!data.func_186855_b("iceeramen_enhanced_clan_boss_target")
            || !targetId.equals(data.func_186857_a(
            "iceeramen_enhanced_clan_boss_target"))) {
            data.func_186854_a("iceeramen_enhanced_clan_boss_target",
                targetId);
            data.func_74772_a(
                "iceeramen_enhanced_clan_boss_target_since",
                now);
            data.func_74768_a(
                "iceeramen_enhanced_clan_boss_target_actions",
                0);
        }

        // The count stops at 1,000,000, so repeated increments cannot overflow the int.
        data.func_74768_a(
            "iceeramen_enhanced_clan_boss_target_actions",
            Math.min(
                1_000_000,
                data.func_74762_e(
                    "iceeramen_enhanced_clan_boss_target_actions")
                    + 1));

        data.func_74772_a(
            "iceeramen_enhanced_clan_boss_last_offensive_action",
            now);
    }

    public static void onMeleeCommitment(
        CustomEntity npc,
        LivingEntity target
    ) {
        if (!isEncounterActor(npc) || !(target instanceof ServerPlayerEntity)
            || npc.field_70170_p == null || npc.field_70170_p.func_201670_d()) {
            return;
        }

        long now = npc.field_70170_p.func_82737_E();

        // The melee commitment lasts 20 ticks from now. safeAdd keeps the end tick from
        // overflowing.
        npc.getPersistentData().func_74772_a(
            "iceeramen_enhanced_clan_boss_melee_commitment_until",
            safeAdd(now, 20L)
        );
    }

    public static boolean isEnhancedClanBoss(
        @Nullable CustomEntity npc) {

        PersistentBossSiteDefinition site =
            siteForActor(npc);

        return site != null
            && "enhanced_clan".equals(site.getSiteId())
            && isEncounterActor(npc);
    }

    public static boolean isPersistentBossActor(
        @Nullable CustomEntity npc) {

        return isEncounterActor(npc);
    }

    public static int scalePersistentBossActionInterval(
        @Nullable CustomEntity npc,
        int completeTicks) {

        // Zero or negative intervals are treated as 1.
        int ticks =
            Math.max(1, completeTicks);

        // For persistent bosses, 12 ticks become 10. Math.round rounds 2.5 up, so 3 stays 3. The
        // result is never below 1.
        if (!isPersistentBossActor(npc)) {
            return ticks;
        }

        /* Persistent bosses act on five sixths of the normal interval. */
        return Math.max(1, (int) Math.round(ticks * 5.0D / 6.0D));
    }

}
