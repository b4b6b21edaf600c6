package net.mcreator.iceeramen.systems.bosses;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.PainBossEncounter;
import net.mcreator.iceeramen.systems.jutsu.PainWorldBoss;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.command.CommandSource;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanBossSystem {

    /**
     * NPCs on a reserved boss template skip the generic NPC rewards. Null never does.
     */
    public static boolean suppressesGenericNpcRewards(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && PersistentBossSiteRegistry.isReservedTemplate(npc.getTemplateId());
    }

    /**
     * Symmetric in its arguments. It only applies when one side is a player and the other is a
     * natural Pain boss or an encounter actor.
     */
    public static boolean bypassesVillageMissionIsolation(@Nullable Entity first, @Nullable Entity second) {
        return PainBossEncounter.isNatural(first) && second instanceof ServerPlayerEntity
            || PainBossEncounter.isNatural(second) && first instanceof ServerPlayerEntity
            || isEncounterActorEntity(first) && second instanceof ServerPlayerEntity
            || isEncounterActorEntity(second) && first instanceof ServerPlayerEntity;
    }

    /**
     * Pain path entities never count as actors. A reserved template alone is not enough: the NPC
     * also needs an encounter id and a matching site.
     */
    private static boolean isEncounterActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return !(npc instanceof PainPathEntity) && suppressesGenericNpcRewards(npc)
            && encounterId(npc) != null && siteForActor(npc) != null;
    }

    private static @Nullable PersistentBossSiteDefinition siteForActor(
            @Nullable ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) {
            return null;
        }
        PersistentBossSiteDefinition owner =
            PersistentBossSiteRegistry.forTemplate(npc.getTemplateId());
        if (owner == null) {
            return null;
        }
        // An untagged actor belongs to the template's owning site; a tagged one must match it.
        String tagged =
            npc.getPersistentData().func_74779_i("iceeramen_persistent_boss_site_id");
        return tagged.isEmpty() || owner.getSiteId().equals(tagged) ? owner : null;
    }

    public static @Nullable String persistentBossSiteId(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        PersistentBossSiteDefinition site = siteForActor(npc);
        return site == null ? null : site.getSiteId();
    }

    private static boolean isEncounterActorEntity(@Nullable Entity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity
            && isEncounterActor((ShinobiNpcEntity.CustomEntity)entity);
    }

    /**
     * Health at or below 35% is phase 3, at or below 70% is phase 2, otherwise phase 1. NaN or
     * infinity falls back to phase 1.
     */
    public static int phaseForHealth(double healthFraction) {
        if (!Double.isFinite(healthFraction)) {
            return 1;
        }
        return healthFraction <= 0.35D ? 3 : healthFraction <= 0.70D ? 2 : 1;
    }

    private static int phaseForTemplate(ShinobiNpcTemplate template, double healthFraction) {
        // Without a template, the fixed thresholds of phaseForHealth apply. Otherwise the template
        // decides, given a clamped fraction.
        return template == null ? phaseForHealth(healthFraction)
            : template.getCombatPhase(clampFraction(healthFraction)).getPhaseNumber();
    }

    /**
     * Each player past the first adds 20%: 4 players give 1.6. A count of zero or less is treated
     * as one player.
     */
    public static double effectiveHealthMultiplier(int lockedPlayerCount) {
        int players = Math.max(1, lockedPlayerCount);
        double result =
            1.0D + 0.200D * (double)(players - 1);
        if (!Double.isFinite(result)) {
            return 1_000_000.0D;
        }
        return Math.max(1.0D, Math.min(1_000_000.0D, result));
    }

    /**
     * Template health is scaled by 1.25 and by 1 + 0.045 per locked level (level clamped to
     * 30..100), then by the player multiplier. Example: health 200, level 50, 4 players gives 200
     * * 1.25 * 3.25 * 1.6 = 1300. The result is kept within 1..1.024e9.
     */
    public static double desiredEffectiveHealth(double templateHealth,
            int lockedLevel, int lockedPlayerCount) {
        if (!Double.isFinite(templateHealth) || templateHealth <= 0.0D) {
            throw new IllegalArgumentException(
                "Persistent boss template health must be finite and positive.");
        }
        int level = clamp(lockedLevel, 30, 100);
        double desired = templateHealth
            * 1.250D
            * (1.0D + (double)level * 0.045D)
            * effectiveHealthMultiplier(lockedPlayerCount);
        double maximum = 1.024E09D;
        if (!Double.isFinite(desired)) {
            return maximum;
        }
        return Math.max(1.0D, Math.min(maximum, desired));
    }

    /**
     * The entity's own health never exceeds 1024. Any effective health above that is carried by
     * the incoming damage multiplier instead.
     */
    public static double storedBossHealth(double templateHealth,
            int lockedLevel, int lockedPlayerCount) {
        return Math.min(1024.0D,
            desiredEffectiveHealth(
                templateHealth, lockedLevel, lockedPlayerCount));
    }

    /**
     * Ratio of effective health to stored health. With the 1300 example, stored is 1024 and the
     * ratio is about 1.2695. The divisor is floored at 1 so it cannot be zero.
     */
    public static double incomingDamageMultiplier(double templateHealth,
            int lockedLevel, int lockedPlayerCount) {
        double desired = desiredEffectiveHealth(
            templateHealth, lockedLevel, lockedPlayerCount);
        double stored = storedBossHealth(
            templateHealth, lockedLevel, lockedPlayerCount);
        return clampIncomingMultiplier(desired / Math.max(1.0D, stored));
    }

    // Damage is tracked in millionths of a health point to keep contribution sums exact.
    public static long healthToDamageUnits(double effectiveHealth) {
        if (!Double.isFinite(effectiveHealth) || effectiveHealth <= 0.0D) {
            return 0L;
        }
        double scaled = effectiveHealth * 1_000_000.0D;
        if (!Double.isFinite(scaled) || scaled >= (double)Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return Math.max(1L, Math.round(scaled));
    }

    /**
     * Stored damage is capped at the stored health left, so overkill adds no credit. Example: 30
     * damage against 10 remaining with multiplier 1300/1024 gives 12.6953125 health, which is
     * 12,695,313 units.
     */
    public static long effectiveDamageUnits(double finalStoredDamage,
            double storedHealthBeforeDamage, double incomingDamageMultiplier) {
        if (!Double.isFinite(finalStoredDamage)
                || !Double.isFinite(storedHealthBeforeDamage)
                || !Double.isFinite(incomingDamageMultiplier)
                || finalStoredDamage <= 0.0D
                || storedHealthBeforeDamage <= 0.0D
                || incomingDamageMultiplier <= 0.0D) {
            return 0L;
        }
        double appliedStored =
            Math.min(finalStoredDamage, storedHealthBeforeDamage);
        return healthToDamageUnits(appliedStored * incomingDamageMultiplier);
    }

    public static boolean meetsContributionThreshold(long playerDamageUnits,
            long totalDamageUnits) {
        // A player cannot have more than the tracked total. Such a pair, or any non-positive
        // value, never meets the threshold.
        if (playerDamageUnits <= 0L || totalDamageUnits <= 0L
                || playerDamageUnits > totalDamageUnits) {
            return false;
        }
        // At least one fifth of the total, rounded up.
        long required = totalDamageUnits / 5L
            + (totalDamageUnits % 5L == 0L ? 0L : 1L);
        return playerDamageUnits >= required;
    }

    /**
     * Each level is clamped to 1..100 and the average is rounded half up, then 4 is added. The
     * result is clamped to 30..100. Example: levels 40, 45 and 47 give (132 + 1) / 3 = 44, so
     * level 48. No players gives the floor of 30.
     */
    public static int lockedBossLevel(int... playerLevels) {
        if (playerLevels == null || playerLevels.length == 0) {
            return 30;
        }
        long sum = 0L;
        for (int value : playerLevels) {
            int level = clamp(value, 1, 100);
            if (sum > Long.MAX_VALUE - level) {
                sum = Long.MAX_VALUE;
                break;
            }
            sum += level;
        }
        long average = sum == Long.MAX_VALUE ? 100L
            : (sum + (long)playerLevels.length / 2L) / (long)playerLevels.length;
        return clamp((int)Math.min(100L, average + 4L),
            30, 100);
    }

    /**
     * Returns the modulus that chooseNonRepeatingVariant uses. It is 18 when a valid previous
     * variant has to be skipped, otherwise 19.
     */
    public static int variantRollBound(int previousVariant) {
        return previousVariant >= 0 && previousVariant < 19
            ? 18
            : 19;
    }

    /**
     * Any roll maps onto every variant except the previous one, each equally often. With previous
     * 5 and a roll in 0..17: roll 4 gives 4, roll 5 gives 6, roll 17 gives 18. A previous value
     * outside 0..18 means there is no variant to avoid, so all 19 can be drawn.
     */
    public static int chooseNonRepeatingVariant(int previousVariant, int boundedRoll) {
        if (previousVariant < 0 || previousVariant >= 19) {
            return Math.floorMod(
                boundedRoll, 19);
        }
        int roll =
            Math.floorMod(boundedRoll, 18);
        return roll >= previousVariant ? roll + 1 : roll;
    }

    /**
     * Same skip-the-previous rule as chooseNonRepeatingVariant, for any roster size. A
     * single-entry roster always returns 0, because a repeat cannot be avoided there.
     */
    public static int chooseRosterVariant(int rosterSize, int previousVariant, int boundedRoll) {
        if (rosterSize <= 0) {
            throw new IllegalArgumentException("Persistent boss roster cannot be empty.");
        }
        if (rosterSize == 1) {
            return 0;
        }
        if (previousVariant < 0 || previousVariant >= rosterSize) {
            return Math.floorMod(boundedRoll, rosterSize);
        }
        int roll = Math.floorMod(boundedRoll, rosterSize - 1);
        return roll >= previousVariant ? roll + 1 : roll;
    }

    /**
     * Default respawn delay is 6000 ticks. Example: now 10000 and resolved at 7000 leave 3000
     * ticks.
     */
    public static long remainingRespawnTicks(long now, long resolvedGameTick) {
        return remainingRespawnTicks(
            now, resolvedGameTick, 6000L);
    }

    private static long remainingRespawnTicks(long now,
            long resolvedGameTick, long respawnTicks) {
        // Negative ticks count as 0. If the clock reads earlier than the resolve tick, elapsed is
        // 0 and the full delay remains.
        long elapsed =
            Math.max(0L, Math.max(0L, now) - Math.max(0L, resolvedGameTick));
        return Math.max(0L, Math.max(0L, respawnTicks) - elapsed);
    }

    public static @Nullable String resolveTemplateId(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Matching ignores case and surrounding spaces, and the prefix is optional. " Foo " and
        // "enhanced_clan_boss_foo" resolve to the same id when it is registered.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        String full = normalized.startsWith("enhanced_clan_boss_")
            ? normalized : "enhanced_clan_boss_" + normalized;
        return ShinobiNpcTemplateRegistry.isEnhancedClanBossTemplate(full)
            ? full : null;
    }

    public static List<String> templateIds() {
        List<String> ids = ShinobiNpcTemplateRegistry.enhancedClanBossIds();
        // Variant selection assumes exactly 19 bosses, so any other registry size fails fast
        // instead of skipping or repeating variants.
        if (ids.size() != 19) {
            throw new IllegalStateException("Enhanced clan boss roster must contain exactly 19"
                + " templates, found " + ids.size() + ".");
        }
        return ids;
    }

    public static List<String> siteIds() {
        return PersistentBossSiteRegistry.siteIds();
    }

    public static List<String> siteTemplateIds(String siteId) {
        PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
        return site == null ? new ArrayList<>() : site.getTemplateIds();
    }

    public static int commandStatus(CommandSource source) {
        return commandSiteStatus(source, "enhanced_clan");
    }

    @SuppressWarnings("null")
    public static int commandSiteList(CommandSource source) {
        if (!requireAdmin(source)) {
            return 0;
        }
        ServerWorld world = overworld(source);
        EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
        long now = world.func_82737_E();
        for (PersistentBossSiteDefinition site : PersistentBossSiteRegistry.all()) {
            EnhancedClanBossSavedData.SiteState state =
                data.getOrCreateSite(site.getSiteId());
            String status = state.isDisabled()
                ? "DISABLED (" + state.getDisabledReason() + ")"
                : state.hasActiveEncounter()
                ? "active (" + state.getActiveTemplateId() + ")"
                : "inactive, ready in "
                    + formatTicks(Math.max(0L, state.getNextRespawnTick() - now));
            // Inactive sites report their fixed anchor in the overworld. Active ones report where
            // the encounter actually runs.
            BlockPos origin = state.hasActiveEncounter()
                ? activeOrigin(state, site) : site.getAnchor();
            String dimension = state.hasActiveEncounter()
                ? state.getActiveDimensionId()
                : World.field_234918_g_.func_240901_a_().toString();
            source.func_197030_a(new StringTextComponent(site.getSiteId()
                + ": " + status + " in " + dimension + " at "
                + origin.func_177958_n() + " "
                + origin.func_177956_o() + " "
                + origin.func_177952_p() + "."), false);
        }
        return 1;
    }

    @SuppressWarnings("null")
    public static int commandSiteStatus(CommandSource source, String siteId) {
        if (!requireAdmin(source)) {
            return 0;
        }
        PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
        if (site == null) {
            source.func_197021_a(new StringTextComponent(
                "Unknown persistent boss site: " + siteId + "."));
            return 0;
        }
        ServerWorld canonicalWorld = overworld(source);
        EnhancedClanBossSavedData.SiteState state =
            EnhancedClanBossSavedData.get(canonicalWorld)
                .getOrCreateSite(site.getSiteId());
        if (state.isDisabled()) {
            source.func_197030_a(new StringTextComponent(
                site.getSiteId() + " boss site is DISABLED: "
                + state.getDisabledReason()), false);
            return 1;
        }
        // The Pain site prints one extra runtime line and then continues with the standard status.
        if ("seven_paths_pain".equals(site.getSiteId())) {
            source.func_197030_a(new StringTextComponent(
                PainWorldBoss.runtimeStatus(canonicalWorld, state)), false);
        }
        if (!state.hasActiveEncounter()) {
            long remaining = Math.max(
                0L,
                state.getNextRespawnTick()
                    - canonicalWorld.func_82737_E()
            );
            source.func_197030_a(new StringTextComponent(
                site.getSiteId() + " boss inactive. Respawn ready in "
                + formatTicks(remaining)
                + ". Last variant index: "
                + state.getLastVariantIndex()
                + "."), false);
            return 1;
        }
        ServerWorld encounterWorld =
            activeEncounterWorld(source.func_197028_i(), state);
        // The boss may be missing when its world or chunk is not loaded. Health then falls back to
        // the saved fraction.
        ShinobiNpcEntity.CustomEntity boss =
            encounterWorld == null ? null
                : findActiveBoss(encounterWorld, state, site);
        int healthPercent = (int)Math.round(100.0D
            * (boss == null ? state.getHealthFraction() : healthFraction(boss)));
        source.func_197030_a(new StringTextComponent(
            site.getSiteId() + " boss active: " + state.getActiveTemplateId()
            + ", phase " + state.getPhase()
            + ", health " + healthPercent + "%, locked level "
            + state.getLockedLevel()
            + ", locked players " + state.getLockedPlayerCount()
            + ", rules v" + state.getEncounterRulesVersion()
            + ", location " + state.getActiveDimensionId() + " "
            + activeOrigin(state, site).func_177958_n() + " "
            + activeOrigin(state, site).func_177956_o() + " "
            + activeOrigin(state, site).func_177952_p()
            + ", incoming damage divisor x"
            + String.format(Locale.ROOT, "%.3f",
                Double.valueOf(state.getEffectiveHealthMultiplier())) + "."),
            false);
        // Contribution tracking is only reported for encounters on the current rules.
        if (!state.isLegacyRulesEncounter()) {
            EnhancedClanBossSavedData.ContributionSnapshot contribution =
                state.getContributionSnapshot();
            source.func_197030_a(new StringTextComponent(
                "Tracked effective damage: "
                + formatDamageUnits(contribution.getTotalDamageUnits())
                + " / "
                + formatDamageUnits(
                    contribution.getLockedEffectiveHealthUnits())
                + (contribution.getFrozenLethalSnapshot() == null
                    ? " (live)." : " (lethal roster frozen).")), false);
            List<Map.Entry<UUID, Long>> rows = new ArrayList<>(
                contribution.getContributionDamage().entrySet());
            // Highest damage first, ties broken by player UUID.
            Collections.sort(rows,
                new Comparator<Map.Entry<UUID, Long>>() {
                    @Override
                    public int compare(Map.Entry<UUID, Long> left,
                            Map.Entry<UUID, Long> right) {
                        int damageOrder =
                            Long.compare(right.getValue(), left.getValue());
                        return damageOrder != 0
                            ? damageOrder
                            : left.getKey().compareTo(right.getKey());
                    }
                });
            // Only the top 10 contributors are listed. The rest are summarised as a count.
            int displayed = Math.min(10, rows.size());
            for (int index = 0; index < displayed; index++) {
                Map.Entry<UUID, Long> row = rows.get(index);
                ServerPlayerEntity player = source.func_197028_i()
                    .func_184103_al().func_177451_a(row.getKey());
                // Eligibility is only evaluated while the boss entity is found, so every row reads
                // "not eligible now" otherwise.
                boolean currentlyEligible = boss != null
                    && isContributionEligible(
                        player, encounterWorld, site, boss);
                double share = contribution.getTotalDamageUnits() <= 0L
                    ? 0.0D
                    : (double)row.getValue()
                        / contribution.getTotalDamageUnits();
                source.func_197030_a(new StringTextComponent(
                    "  " + (index + 1) + ". "
                    + (player == null ? row.getKey().toString()
                        : player.func_146103_bH().getName())
                    + " - " + String.format(Locale.ROOT, "%.3f%%",
                            Double.valueOf(share * 100.0D))
                    + (meetsContributionThreshold(
                        row.getValue(),
                        contribution.getTotalDamageUnits())
                        ? " [threshold met" : " [below threshold")
                    + (currentlyEligible
                        ? ", currently eligible]" : ", not eligible now]")),
                    false);
            }
            if (rows.size() > displayed) {
                source.func_197030_a(new StringTextComponent("  ... "
                    + (rows.size() - displayed)
                    + " additional contributor(s)."), false);
            }
        }
        return 1;
    }

    public static int commandForceSpawn(CommandSource source, String requestedVariant) {
        return commandSiteSpawn(source, "enhanced_clan", requestedVariant);
    }

    public static int commandSiteSpawn(CommandSource source, String siteId,
            @Nullable String requestedVariant) {
        if (!requireAdmin(source)) {
            return 0;
        }
        PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
        if (site == null) {
            source.func_197021_a(new StringTextComponent(
                "Unknown persistent boss site: " + siteId + "."));
            return 0;
        }
        return commandSiteSpawnAtResolved(source, site, requestedVariant,
            overworld(source), site.getAnchor());
    }

    @SuppressWarnings("null")
    public static int commandSiteSpawnAt(CommandSource source, String siteId,
            @Nullable String requestedVariant, ServerWorld world,
            BlockPos requestedOrigin) {
        if (!requireAdmin(source)) {
            return 0;
        }
        PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
        if (site == null) {
            source.func_197021_a(new StringTextComponent(
                "Unknown persistent boss site: " + siteId + "."));
            return 0;
        }
        return commandSiteSpawnAtResolved(source, site, requestedVariant,
            world, requestedOrigin);
    }

    @SuppressWarnings("null")
    private static int commandSiteSpawnAtResolved(CommandSource source,
            PersistentBossSiteDefinition site, @Nullable String requestedVariant,
            ServerWorld world, BlockPos requestedOrigin) {
        // The target world must belong to the same server as the command source.
        if (world == null || requestedOrigin == null
                || world.func_73046_m() != source.func_197028_i()) {
            source.func_197021_a(new StringTextComponent(
                "Persistent boss spawn requires a valid server-world origin."));
            return 0;
        }
        if (isEnhancedClanWaveSpawnLocked(world, site)) {
            source.func_197021_a(new StringTextComponent(
                "The Enhanced Clan Gauntlet is active; a forced boss cannot "
                + "replace its wave-owned encounter."));
            return 0;
        }
        String templateId = requestedVariant == null || requestedVariant.trim().isEmpty()
            ? null : site.resolveTemplateId(requestedVariant);
        if (requestedVariant != null && templateId == null) {
            source.func_197021_a(new StringTextComponent(
                "Unknown " + site.getSiteId() + " boss variant: " + requestedVariant + "."));
            return 0;
        }
        // The chunk must be loaded at the origin before anything is prepared.
        BlockPos origin = requestedOrigin.func_185334_h();
        if (!world.func_175667_e(origin)) {
            source.func_197021_a(new StringTextComponent(
                "The requested " + site.getSiteId() + " boss origin chunk is not loaded."));
            return 0;
        }
        EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
        EnhancedClanBossSavedData.SiteState state =
            data.getOrCreateSite(site.getSiteId());
        if (state.isDisabled()) {
            source.func_197021_a(new StringTextComponent(
                site.getSiteId() + " boss site is disabled: "
                + state.getDisabledReason()));
            return 0;
        }
        // The new encounter is prepared before the existing one is touched. On any failure up to
        // the cancellation below, the old encounter stays as it was.
        PreparedEncounter prepared = prepareNewEncounter(
            world, state, site,
            collectEligiblePlayers(
                world, site, null, site.getArenaRadius(), origin),
            templateId, origin);
        if (prepared == null) {
            source.func_197021_a(new StringTextComponent(
                "The " + site.getSiteId()
                + " boss could not be safely placed at or near "
                + origin.func_177958_n()
                + " " + origin.func_177956_o() + " "
                + origin.func_177952_p() + " in "
                + dimensionId(world)
                + "; the existing encounter was left untouched."));
            return 0;
        }
        if (!admitPreparedEncounter(world, site, prepared)) {
            // A prepared but unadmitted encounter must be discarded so it leaves nothing behind.
            prepared.discard();
            source.func_197021_a(new StringTextComponent(
                "The " + site.getSiteId() + " boss could not be admitted at "
                + origin.func_177958_n()
                + " " + origin.func_177956_o() + " "
                + origin.func_177952_p() + " in "
                + dimensionId(world)
                + "; the existing encounter was left untouched."));
            return 0;
        }
        // Older loaded encounters are cancelled before their bosses are removed. If cancelling
        // fails, the prepared encounter is dropped and the command stops.
        if (!durablyCancelLoadedEncounters(
                source, source.func_197028_i(), state, site,
                prepared.encounterId)) {
            prepared.discard();
            return 0;
        }
        removeLoadedBosses(
            source.func_197028_i(), site, prepared.encounterId);
        if (state.hasActiveEncounter()) {
            // The bar is closed using the old encounter id, read while the state still holds the
            // old encounter.
            closeBossBar(state.getActiveEncounterId());
            state.finishEncounter(0L);
        }
        ShinobiNpcEntity.CustomEntity boss = activatePreparedEncounter(
            world, state, site, prepared, true);
        if (boss == null) {
            source.func_197021_a(new StringTextComponent(
                "The " + site.getSiteId() + " boss could not be placed at "
                + origin.func_177958_n() + " "
                + origin.func_177956_o() + " "
                + origin.func_177952_p() + " in "
                + dimensionId(world) + "."));
            return 0;
        }
        source.func_197030_a(new StringTextComponent(
            "Spawned " + boss.getNpcDisplayName() + " in "
            + dimensionId(world) + " at "
            + origin.func_177958_n() + " " + origin.func_177956_o() + " "
            + origin.func_177952_p() + "."), true);
        return 1;
    }
}
