package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.GreatFireballProjectiles;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.WaterDragonProjectiles;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanBossSystem {
    private static final long PRESSURE_DECAY_PERIOD_TICKS = 100L;

    private static final String DAMAGE_BY_PLAYER_KEY = "iceeramen_enhanced_clan_boss_pressure";
    private static final String RECENT_DAMAGE_KEY = "RecentDamage";
    private static final String LAST_DAMAGE_TICK_KEY = "LastDamageTick";
    private static final String LAST_SEEN_TICK_KEY = "LastSeenTick";
    private static final String LAST_TARGETED_TICK_KEY = "LastTargetedTick";

    /**
     * At 20 ticks per second this is a 12-second window; decay periods are 5 seconds and record
     * retention is 60 seconds.
     */
    private static final long PRESSURE_WINDOW_TICKS = 240L;
    private static final String CUMULATIVE_DAMAGE_KEY = "CumulativeDamage";
    private static final double RECENT_THREAT_MULTIPLIER = 4.0;

    private static final long PRESSURE_RECORD_RETENTION_TICKS = 1_200L;
    private static final int MAX_RECENT_DAMAGE_ENTRIES = 256;
    private static final double MAX_BOUNDED_PRESSURE = 1_000_000_000_000.0;

    /**
     * These live only in memory, keyed by encounter id, and are not saved with the world.
     */
    private static final Map<java.util.UUID, ServerBossInfo> BOSS_BARS = new HashMap<>();

    /**
     * Maps each encounter id to one contribution bar per player id.
     */
    private static final Map<java.util.UUID, Map<java.util.UUID, ServerBossInfo>> CONTRIBUTION_BARS = new HashMap<>();

    private static void recordIncomingThreat(ShinobiNpcEntity.CustomEntity boss,
            net.minecraft.entity.player.ServerPlayerEntity attacker, float amount, long currentTick) {
        // Non-positive, NaN and infinite amounts are ignored, so a record only ever grows.
        if (boss == null || attacker == null || amount <= 0f || !Float.isFinite(amount))
            return;
        CompoundNBT persistent = boss.getPersistentData();
        CompoundNBT byPlayer = persistent.func_74775_l(DAMAGE_BY_PLAYER_KEY);
        String uuidKey = attacker.func_110124_au().toString();

        CompoundNBT record = byPlayer.func_74775_l(uuidKey);

        double cumulativeDamage = readBoundedPressure(record, CUMULATIVE_DAMAGE_KEY);
        record.func_74780_a(CUMULATIVE_DAMAGE_KEY, Math.min(MAX_BOUNDED_PRESSURE, cumulativeDamage + amount));
        record.func_74772_a(LAST_DAMAGE_TICK_KEY, Math.max(0L, currentTick));
        record.func_74772_a(LAST_SEEN_TICK_KEY, Math.max(0L, currentTick));

        // Expired hits are pruned before appending, so they never count toward the 256-entry cap.
        // New hits go at the end and the oldest are dropped from index 0.
        ListNBT recent = pruneRecentDamage(record.func_150295_c(RECENT_DAMAGE_KEY, 10), currentTick);
        CompoundNBT hit = new CompoundNBT();
        hit.func_74780_a("Threat", Math.min(MAX_BOUNDED_PRESSURE, amount * RECENT_THREAT_MULTIPLIER));
        hit.func_74772_a("Tick", Math.max(0L, currentTick));
        recent.add(hit);
        while (recent.size() > MAX_RECENT_DAMAGE_ENTRIES)
            recent.remove(0);
        record.func_218657_a(RECENT_DAMAGE_KEY, recent);
        // Each nested compound is written back up the chain, so a record created fresh by the
        // getters is actually stored on the boss.
        byPlayer.func_218657_a(uuidKey, record);
        persistent.func_218657_a(DAMAGE_BY_PLAYER_KEY, byPlayer);
    }

    private static double calculateRecentThreat(CompoundNBT entry, long currentTick) {
        ListNBT recent = pruneRecentDamage(entry.func_150295_c(RECENT_DAMAGE_KEY, 10), currentTick);
        double threat = 0.0;
        for (int i = 0; i < recent.size(); i++) {
            CompoundNBT hit = recent.func_150305_b(i);
            double damage = readBoundedPressure(hit, "Threat");
            long tick = Math.max(0L, hit.func_74763_f("Tick"));
            long age = Math.max(0L, currentTick - tick);
            // Linear fade over the pressure window, further reduced for every full decay period.
            double decay = Math.max(0.0, 1.0 - (double) age / (double) PRESSURE_WINDOW_TICKS);
            int decaySteps = (int) (age / PRESSURE_DECAY_PERIOD_TICKS);
            // Worked example: a 10-damage hit is stored as 40 threat; at age 150 it weighs (1 -
            // 150/240) * 0.65^1 = 0.24375, adding 9.75. Pruning keeps age below 240, so decaySteps
            // never exceeds 2.
            double meaningfulStaleDecay = Math.pow(0.65, decaySteps);
            threat = Math.min(MAX_BOUNDED_PRESSURE, threat + damage * decay * meaningfulStaleDecay);
        }
        // This writes the pruned list back into the entry as a side effect. It persists only if
        // the caller stores the entry again.
        entry.func_218657_a(RECENT_DAMAGE_KEY, recent);
        return threat;
    }

    private static ListNBT pruneRecentDamage(ListNBT source, long currentTick) {
        ListNBT pruned = new ListNBT();
        if (source == null)
            return pruned;
        for (int i = 0; i < source.size(); i++) {
            CompoundNBT hit = source.func_150305_b(i);
            long tick = Math.max(0L, hit.func_74763_f("Tick"));
            double damage = readBoundedPressure(hit, "Threat");
            // Hits with no positive threat, or at least 240 ticks old, are dropped. A tick in the
            // future counts as age 0 and is kept.
            if (damage <= 0.0 || Math.max(0L, currentTick - tick) >= PRESSURE_WINDOW_TICKS)
                continue;
            CompoundNBT copy = new CompoundNBT();
            copy.func_74780_a("Threat", damage);
            copy.func_74772_a("Tick", tick);
            pruned.add(copy);
        }
        return pruned;
    }

    /**
     * This refreshes only the seen and targeted ticks; damage history is left alone.
     */
    private static void markTargeted(CompoundNBT persistent, java.util.UUID playerId, long currentTick) {
        CompoundNBT byPlayer = persistent.func_74775_l(DAMAGE_BY_PLAYER_KEY);
        String key = playerId.toString();
        CompoundNBT entry = byPlayer.func_74775_l(key);
        entry.func_74772_a(LAST_TARGETED_TICK_KEY, Math.max(0L, currentTick));
        entry.func_74772_a(LAST_SEEN_TICK_KEY, Math.max(0L, currentTick));
        byPlayer.func_218657_a(key, entry);
        persistent.func_218657_a(DAMAGE_BY_PLAYER_KEY, byPlayer);
    }

    private static void purgePressureRecords(CompoundNBT persistent, long currentTick) {
        CompoundNBT byPlayer = persistent.func_74775_l(DAMAGE_BY_PLAYER_KEY);
        // The key set is copied because entries are removed inside the loop.
        for (String key : new ArrayList<>(byPlayer.func_150296_c())) {
            CompoundNBT entry = byPlayer.func_74775_l(key);
            long last = Math.max(Math.max(0L, entry.func_74763_f(LAST_SEEN_TICK_KEY)),
                    Math.max(Math.max(0L, entry.func_74763_f(LAST_DAMAGE_TICK_KEY)),
                            Math.max(0L, entry.func_74763_f(LAST_TARGETED_TICK_KEY))));
            // A record survives while any of its seen, damage or targeted ticks is under 1200
            // ticks old; missing ticks read as 0. Example: last activity at 1000 is purged at tick
            // 2200.
            if (currentTick - last >= PRESSURE_RECORD_RETENTION_TICKS)
                byPlayer.func_82580_o(key);
        }
        persistent.func_218657_a(DAMAGE_BY_PLAYER_KEY, byPlayer);
    }

    private static double readBoundedPressure(CompoundNBT source, String key) {
        double value = source.func_74769_h(key);
        // NaN, infinite and negative values read as 0, and the result is capped at 1e12, so summed
        // pressure stays finite.
        if (!Double.isFinite(value) || value < 0.0)
            return 0.0;
        return Math.min(MAX_BOUNDED_PRESSURE, value);
    }

    private static List<KekkeiJutsuEntities.DustBeamEntity> activeDustBeams(ShinobiNpcEntity.CustomEntity boss) {
        List<KekkeiJutsuEntities.DustBeamEntity> beams = new ArrayList<>();
        if (boss == null || !(boss.field_70170_p instanceof ServerWorld))
            return beams;
        Entity[] candidates = ((ServerWorld) boss.field_70170_p).getEntities()
                .filter(candidate -> candidate instanceof KekkeiJutsuEntities.DustBeamEntity).toArray(Entity[]::new);
        java.util.UUID ownerId = boss.func_110124_au();
        for (Entity candidate : candidates) {
            KekkeiJutsuEntities.DustBeamEntity beam = (KekkeiJutsuEntities.DustBeamEntity) candidate;
            if (beam.func_70089_S() && ownerId.equals(beam.getJutsuOwnerUuid()))
                beams.add(beam);
        }
        return beams;
    }

    private static List<GreatFireballProjectiles.GreatFireballProjectile> activeGreatFireballCharges(
            ShinobiNpcEntity.CustomEntity boss) {
        List<GreatFireballProjectiles.GreatFireballProjectile> charges = new ArrayList<>();
        if (boss == null || !(boss.field_70170_p instanceof ServerWorld))
            return charges;
        Entity[] candidates = ((ServerWorld) boss.field_70170_p).getEntities()
                .filter(candidate -> candidate instanceof GreatFireballProjectiles.GreatFireballProjectile)
                .toArray(Entity[]::new);
        java.util.UUID ownerId = boss.func_110124_au();
        for (Entity candidate : candidates) {
            GreatFireballProjectiles.GreatFireballProjectile charge = (GreatFireballProjectiles.GreatFireballProjectile) candidate;
            // Only live, unreleased charges owned by this boss count; a non-server world or null
            // boss gives an empty list.
            if (charge.func_70089_S() && !charge.isReleased()
                    && ownerId.equals(charge.getChargeCasterUuid()))
                charges.add(charge);
        }
        return charges;
    }

    private static List<WaterDragonProjectiles.WaterDragonProjectile> activeWaterDragonCharges(ShinobiNpcEntity.CustomEntity boss) {
        List<WaterDragonProjectiles.WaterDragonProjectile> charges = new ArrayList<>();
        if (boss == null || !(boss.field_70170_p instanceof ServerWorld)) return charges;
        Entity[] candidates = ((ServerWorld) boss.field_70170_p).getEntities().filter(candidate -> candidate instanceof WaterDragonProjectiles.WaterDragonProjectile).toArray(Entity[]::new);
        UUID ownerId = boss.func_110124_au();
        for (Entity candidate : candidates) {
            WaterDragonProjectiles.WaterDragonProjectile charge = (WaterDragonProjectiles.WaterDragonProjectile) candidate;
            if (charge.func_70089_S() && !charge.isReleased() && ownerId.equals(charge.getChargeCasterUuid())) charges.add(charge);
        }
        return charges;
    }

    private static List<UzumakiJutsuEntities.RasenganEntity> activeNpcRasengans(ShinobiNpcEntity.CustomEntity boss) {
        List<UzumakiJutsuEntities.RasenganEntity> projectiles = new ArrayList<>();
        if (boss == null || !(boss.field_70170_p instanceof ServerWorld)) return projectiles;
        Entity[] candidates = ((ServerWorld) boss.field_70170_p).getEntities().filter(candidate -> candidate instanceof UzumakiJutsuEntities.RasenganEntity).toArray(Entity[]::new);
        UUID ownerId = boss.func_110124_au();
        for (Entity candidate : candidates) {
            UzumakiJutsuEntities.RasenganEntity rasengan = (UzumakiJutsuEntities.RasenganEntity) candidate;
            // Rasengans count only while alive, owned by this boss and not finished.
            if (rasengan.func_70089_S() && ownerId.equals(rasengan.getJutsuOwnerUuid()) && !rasengan.isFinished()) projectiles.add(rasengan);
        }
        return projectiles;
    }

    private static void updateBossBar(ServerWorld world, PersistentBossSiteDefinition site,
            @Nullable java.util.UUID encounterId, ShinobiNpcEntity.CustomEntity boss, int visibleStage) {
        if (encounterId == null || boss == null)
            return;
        ShinobiNpcTemplate template = boss.getTemplate();
        ServerBossInfo bossBar = BOSS_BARS.get(encounterId);
        if (bossBar == null) {
            bossBar = new ServerBossInfo(new StringTextComponent(boss.getNpcDisplayName()), colorForPhase(visibleStage),
                    BossInfo.Overlay.PROGRESS);
            BOSS_BARS.put(encounterId, bossBar);
        }
        // The stage is clamped into 1..phase count so that an out-of-range stage still picks a
        // phase.
        NpcCombatPhase phase = template.getCombatPhase(clamp(visibleStage, 1, template.getCombatPhases().size()));
        int percent = (int) Math.round(healthFraction(boss) * 100D);
        bossBar.func_186739_a(new StringTextComponent(
                boss.getNpcDisplayName() + " | " + phase.getDisplayName() + " | " + percent + "%"));
        bossBar.func_186745_a(colorForPhase(visibleStage));
        // The max(1, maxHealth) divisor avoids a division by zero, and the result is clamped to
        // 0..1.
        bossBar.func_186735_a(MathHelper.func_76131_a(boss.func_110143_aJ() / Math.max(1F, boss.func_110138_aP()), 0F, 1F));

        java.util.Set<java.util.UUID> viewers = new java.util.HashSet<>();
        for (ServerPlayerEntity player : collectEligiblePlayers(world, site, boss, site.getArenaRadius())) {
            viewers.add(player.func_110124_au());
            if (!bossBar.func_186757_c().contains(player))
                bossBar.func_186760_a(player);
        }
        // The viewer list is iterated over a copy because viewers are removed inside the loop.
        for (ServerPlayerEntity viewer : new ArrayList<>(bossBar.func_186757_c())) {
            if (!viewers.contains(viewer.func_110124_au()))
                bossBar.func_186761_b(viewer);
        }
    }

    private static void updateContributionBars(ServerWorld world, PersistentBossSiteDefinition site,
            @Nullable java.util.UUID encounterId, ShinobiNpcEntity.CustomEntity boss, EnhancedClanBossSavedData.SiteState state) {
        // Legacy-rules encounters get no contribution bars.
        if (world == null || site == null || encounterId == null || boss == null || state == null
                || state.isLegacyRulesEncounter())
            return;
        EnhancedClanBossSavedData.ContributionSnapshot summary = state.getContributionSnapshot();
        Map<java.util.UUID, ServerBossInfo> bars = CONTRIBUTION_BARS.get(encounterId);
        if (bars == null) {
            bars = new HashMap<>();
            CONTRIBUTION_BARS.put(encounterId, bars);
        }
        java.util.Set<java.util.UUID> active = new java.util.HashSet<>();
        for (ServerPlayerEntity player : collectEligiblePlayers(world, site, boss, site.getArenaRadius())) {
            java.util.UUID playerId = player.func_110124_au();
            active.add(playerId);
            long damage = summary.getContributionDamage().containsKey(playerId)
                    ? summary.getContributionDamage().get(playerId) : 0L;
            long maximum = summary.getLockedEffectiveHealthUnits();
            // Percent is damage over the locked effective health, capped at 1; a non-positive
            // maximum gives 0.
            double percent = maximum <= 0L ? 0.0D : Math.min(1.0D, (double) damage / (double) maximum);
            boolean qualifies = meetsContributionThreshold(damage, maximum);
            ServerBossInfo bar = bars.get(playerId);
            if (bar == null) {
                bar = new ServerBossInfo(new StringTextComponent("Boss contribution"), BossInfo.Color.YELLOW, BossInfo.Overlay.PROGRESS);
                bar.func_186760_a(player);
                bars.put(playerId, bar);
            } else {
                // Each contribution bar is private: any other viewer is removed, so a player only
                // ever sees their own share.
                for (ServerPlayerEntity viewer : new ArrayList<>(bar.func_186757_c()))
                    if (viewer != player)
                        bar.func_186761_b(viewer);
                if (!bar.func_186757_c().contains(player))
                    bar.func_186760_a(player);
            }
            bar.func_186739_a(new StringTextComponent("Your boss damage: "
                    + String.format(java.util.Locale.ROOT, "%.2f%%", percent * 100D)
                    + " | provisional | 20% required"));
            bar.func_186745_a(qualifies ? BossInfo.Color.GREEN : BossInfo.Color.YELLOW);
            // The bar fills at 20% contribution. Example: 150 of 1000 units is 15% of the health,
            // shown as 0.75 progress.
            bar.func_186735_a((float) MathHelper.func_151237_a(percent / 0.20D, 0D, 1D));
        }
        // Bars of players no longer eligible are hidden and dropped, and an empty per-encounter
        // map is removed too.
        Iterator<Map.Entry<java.util.UUID, ServerBossInfo>> iterator = bars.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<java.util.UUID, ServerBossInfo> entry = iterator.next();
            if (active.contains(entry.getKey()))
                continue;
            removeAllPlayers(entry.getValue());
            iterator.remove();
        }
        if (bars.isEmpty())
            CONTRIBUTION_BARS.remove(encounterId);
    }

    private static BossInfo.Color colorForPhase(int phase) {
        // Stage 1 or lower is purple, 2 is yellow, and 3 or more is red.
        return phase >= 3 ? BossInfo.Color.RED : phase == 2 ? BossInfo.Color.YELLOW : BossInfo.Color.PURPLE;
    }

    private static void closeBossBar(@Nullable java.util.UUID encounterId) {
        if (encounterId == null)
            return;
        ServerBossInfo bossBar = BOSS_BARS.remove(encounterId);
        if (bossBar != null)
            removeAllPlayers(bossBar);
        Map<java.util.UUID, ServerBossInfo> contributionBars = CONTRIBUTION_BARS.remove(encounterId);
        if (contributionBars != null)
            for (ServerBossInfo bar : contributionBars.values())
                removeAllPlayers(bar);
    }

    private static void hideAllBossBars() {
        // The keys of both maps are copied into one set first because closeBossBar removes from
        // both maps.
        java.util.Set<java.util.UUID> encounters = new java.util.HashSet<>(BOSS_BARS.keySet());
        encounters.addAll(CONTRIBUTION_BARS.keySet());
        for (java.util.UUID encounterId : encounters)
            closeBossBar(encounterId);
    }

    private static void removeAllPlayers(ServerBossInfo bossBar) {
        if (bossBar == null)
            return;
        for (ServerPlayerEntity player : new ArrayList<>(bossBar.func_186757_c()))
            bossBar.func_186761_b(player);
    }

    private static boolean resetLegacyEncounter(ServerWorld world, EnhancedClanBossSavedData.SiteState state,
            PersistentBossSiteDefinition definition) {
        java.util.UUID encounterId = state.getActiveEncounterId();
        if (encounterId == null || !state.isLegacyRulesEncounter())
            return false;
        try {
            // An existing terminal receipt is reused first, and cancellation runs only when none
            // exists. A retry after an earlier cancellation therefore does not cancel the reward
            // twice.
            net.mcreator.iceeramen.systems.economy.EconomyLedger.PersistentBossTerminalSnapshot terminal =
                    net.mcreator.iceeramen.systems.economy.BossDropEconomyService
                            .getPersistentBossRewardTerminal(world.func_73046_m(), encounterId, definition.getRewardSiteId());
            if (terminal == null) {
                terminal = net.mcreator.iceeramen.systems.economy.BossDropEconomyService
                        .cancelPersistentBossReward(world.func_73046_m(), encounterId, definition.getRewardSiteId(), null);
            }
            if (terminal == null)
                throw new IllegalStateException("Legacy boss cancellation returned no terminal receipt.");
            removeLoadedBossesForEncounter(world, definition, encounterId);
            closeBossBar(encounterId);
            state.recordProcessedDeath(encounterId);
            state.finishEncounter(0L);
            return true;
        } catch (RuntimeException cancellationFailure) {
            for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, definition))
                if (encounterId.equals(encounterId(boss)))
                    freezeBossForDeferredCleanup(boss);
            closeBossBar(encounterId);
            return false;
        }
    }

    private static void retryFrozenSettlement(ServerWorld world, EnhancedClanBossSavedData.SiteState state,
            PersistentBossSiteDefinition definition, @Nullable ShinobiNpcEntity.CustomEntity candidate) {
        java.util.UUID encounterId = state.getActiveEncounterId();
        EnhancedClanBossSavedData.FrozenLethalSnapshot snapshot = state.getFrozenLethalSnapshot();
        if (encounterId == null || snapshot == null)
            return;
        try {
            net.mcreator.iceeramen.systems.economy.EconomyLedger.PersistentBossRewardSettlementSnapshot receipt =
                    settleFrozenSnapshot(world, definition, encounterId, snapshot);
            // A null or cancelled receipt is treated like a thrown failure, so the bosses stay
            // suspended instead of the encounter completing.
            if (receipt == null || receipt.isCancelled())
                throw new IllegalStateException("Frozen boss settlement was cancelled.");
            removeLoadedBossesForEncounter(world, definition, encounterId);
            completeFrozenSettlement(world, state, definition, encounterId, snapshot, true);
        } catch (RuntimeException settlementFailure) {
            // The candidate is handled on its own so it is suspended even when it is not in the
            // loaded list; a boss in both places is suspended twice.
            if (candidate != null && encounterId.equals(encounterId(candidate)))
                suspendForFrozenSettlement(candidate, encounterId);
            for (ShinobiNpcEntity.CustomEntity loaded : loadedBosses(world, definition))
                if (encounterId.equals(encounterId(loaded)))
                    suspendForFrozenSettlement(loaded, encounterId);
        }
    }

    private static net.mcreator.iceeramen.systems.economy.EconomyLedger.PersistentBossRewardSettlementSnapshot settleFrozenSnapshot(
            ServerWorld world, PersistentBossSiteDefinition definition, java.util.UUID encounterId,
            EnhancedClanBossSavedData.FrozenLethalSnapshot snapshot) {
        EnhancedClanBossSavedData.SiteState ownerState = EnhancedClanBossSavedData.get(world).getOrCreateSite(definition.getSiteId());
        java.util.UUID singlePlayerOwner = ownerState.getSinglePlayerOwnerId();
        if (singlePlayerOwner != null) {
            net.mcreator.iceeramen.config.SinglePlayerAdventureConfig.Values config = net.mcreator.iceeramen.config.SinglePlayerAdventureConfig.values();
            // In a single-player-owned site, rewards require the owner to be the final killer and
            // every policy and config switch to still be on. Otherwise the throw sends the caller
            // into its suspend path.
            if (!singlePlayerOwner.equals(snapshot.getFinalKillerId())
                    || !net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy.isEnabledFor(world)
                    || !config.enabled.get() || !config.progressionBossesEnabled.get())
                throw new IllegalStateException("Managed single-player boss reward ingress is no longer eligible.");
            // The clan reroll is resolved before the rewards are settled.
            if (config.clanRerollDropsEnabled.get()) {
                net.mcreator.iceeramen.systems.economy.BossDropEconomyService
                        .resolveSinglePlayerBossClanReroll(world.func_73046_m(), singlePlayerOwner, encounterId);
            }
        }
        List<net.mcreator.iceeramen.systems.economy.EconomyLedger.PersistentBossParticipantRow> ledgerRows = new ArrayList<>();
        // Participant rows are copied one-to-one into ledger rows with their damage units.
        for (EnhancedClanBossSavedData.ParticipantDamage row : snapshot.getParticipants())
            ledgerRows.add(new net.mcreator.iceeramen.systems.economy.EconomyLedger.PersistentBossParticipantRow(
                    row.getPlayerId(), row.getDamageUnits()));
        return net.mcreator.iceeramen.systems.economy.BossDropEconomyService.settlePersistentBossRewards(
                world.func_73046_m(), encounterId, definition.getRewardSiteId(), snapshot.getFinalKillerId(),
                snapshot.getTotalDamageUnits(), ledgerRows, snapshot.getLethalGameTick());
    }

}
