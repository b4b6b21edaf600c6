package net.mcreator.iceeramen.systems.bosses;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.missions.NpcModernJutsuAdapters;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.command.CommandSource;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanBossSystem {
    private static final Map<ServerWorld, LoadedBossIndex> LOADED_BOSS_INDEXES = new HashMap<>();

    public static double surfaceDistanceToAnchor(Entity entity) {
        return surfaceDistanceToAnchor(entity, PersistentBossSiteRegistry.get("enhanced_clan"));
    }

    private static double surfaceDistanceToAnchor(Entity entity, PersistentBossSiteDefinition site) {
        return surfaceDistanceToOrigin(entity, site.getAnchor());
    }

    /**
     * This is the distance from the anchor point to the nearest point of the entity's box, and it
     * is 0 when the point lies inside. The anchor is the block centre on X and Z and the block's
     * bottom on Y. A null entity or origin gives infinity, so any range check fails.
     */
    private static double surfaceDistanceToOrigin(Entity entity, BlockPos origin) {
        if (entity == null || origin == null) {
            return Double.POSITIVE_INFINITY;
        }
        AxisAlignedBB box = entity.func_174813_aQ();
        double anchorX = origin.func_177958_n() + 0.5D;
        double anchorY = origin.func_177956_o();
        double anchorZ = origin.func_177952_p() + 0.5D;
        double dx = pointIntervalGap(anchorX, box.field_72340_a, box.field_72336_d);
        double dy = pointIntervalGap(anchorY, box.field_72338_b, box.field_72337_e);
        double dz = pointIntervalGap(anchorZ, box.field_72339_c, box.field_72334_f);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * This is the gap between two closed intervals, and 0 when they touch or overlap. For example,
     * [0, 1] and [3, 5] give 2.
     */
    private static double intervalGap(double minA, double maxA, double minB, double maxB) {
        if (maxA < minB) {
            return minB - maxA;
        }
        if (maxB < minA) {
            return minA - maxB;
        }
        return 0.0D;
    }

    private static double pointIntervalGap(double point, double min, double max) {
        // This is the distance from a point to a closed interval, and 0 inside it. For example,
        // point 10 with interval [12, 14] gives 2.
        return point < min ? min - point : point > max ? point - max : 0.0D;
    }

    @Nullable
    private static ShinobiNpcEntity.CustomEntity resolveResponsibleBoss(
            @Nullable DamageSource source, @Nullable World targetWorld
    ) {
        if (source == null || !(targetWorld instanceof ServerWorld)) {
            return null;
        }
        ServerWorld world = (ServerWorld) targetWorld;
        ShinobiNpcEntity.CustomEntity boss = resolveBossOwner(
                source.func_76346_g(), world, 0, new HashSet<UUID>()
        );
        // The first entity of the source is tried before the second. Each search gets its own
        // visited set, so entities seen in the first search can be revisited in the second.
        return boss != null ? boss : resolveBossOwner(
                source.func_76364_f(), world, 0, new HashSet<UUID>()
        );
    }

    @Nullable
    private static ShinobiNpcEntity.CustomEntity resolveBossOwner(
            @Nullable Entity entity, ServerWorld world, int depth, Set<UUID> visited
    ) {
        // The depth cap of 6 and the visited set bound the owner chain. Owner links that loop back
        // end here instead of recursing forever. The visited set is shared across every branch of
        // one resolution, so an entity is examined at most once.
        if (entity == null || depth > 6 || !visited.add(entity.func_110124_au())) {
            return null;
        }
        if (entity instanceof ShinobiNpcEntity.CustomEntity
                && isEncounterActor((ShinobiNpcEntity.CustomEntity) entity)) {
            return (ShinobiNpcEntity.CustomEntity) entity;
        }

        // A typed projectile owner is preferred. The reflective getter names are only consulted
        // when that yields nothing.
        Entity owner = entity instanceof ProjectileEntity
                ? ((ProjectileEntity) entity).func_234616_v_() : null;
        if (owner == null) {
            owner = invokeEntityGetter(entity, new String[]{
                    "getOwner", "getOwnerEntity", "getShooter", "func_234616_v_",
                    "getRenderOwner", "getCaster"
            });
        }
        ShinobiNpcEntity.CustomEntity boss = resolveBossOwner(owner, world, depth + 1, visited);
        if (boss != null) {
            return boss;
        }

        UUID ownerId = invokeUuidGetter(entity, new String[]{
                "getOwnerUUID", "getOwnerUniqueId", "getOwnerId", "getShooterUUID",
                "getCasterUUID"
        });
        if (ownerId != null) {
            // The owner UUID is looked up only in this world, so an owner loaded in another world
            // is not found.
            boss = resolveBossOwner(world.func_217461_a(ownerId), world, depth + 1, visited);
            if (boss != null) {
                return boss;
            }
        }

        Integer ownerEntityId = invokeIntGetter(entity, new String[]{
                "getOwnerEntityId", "getOwnerId", "getShooterEntityId", "getCasterEntityId"
        });
        return ownerEntityId == null ? null : resolveBossOwner(
                world.func_73045_a(ownerEntityId.intValue()), world, depth + 1, visited
        );
    }

    @Nullable
    private static Entity invokeEntityGetter(Entity entity, String[] names) {
        for (String name : names) {
            Object value = invokeNoArg(entity, name);
            if (value instanceof Entity) {
                return (Entity) value;
            }
        }
        return null;
    }

    @Nullable
    private static UUID invokeUuidGetter(Entity entity, String[] names) {
        for (String name : names) {
            Object value = invokeNoArg(entity, name);
            if (value instanceof UUID) {
                return (UUID) value;
            }
        }
        return null;
    }

    @Nullable
    private static Integer invokeIntGetter(Entity entity, String[] names) {
        for (String name : names) {
            Object value = invokeNoArg(entity, name);
            // Negative ids are skipped and the next getter name is tried.
            if (value instanceof Integer && ((Integer) value).intValue() >= 0) {
                return (Integer) value;
            }
        }
        return null;
    }

    private static final ConcurrentHashMap<
            Class<?>, ConcurrentHashMap<String, Object>
            > NO_ARG_METHODS = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap cannot hold null values. This marker records that a class has no such
     * public method, so the failed lookup is cached too.
     */
    private static final Object NO_METHOD = new Object();

    @Nullable
    private static Object invokeNoArg(Entity entity, String name) {
        ConcurrentHashMap<String, Object> byName = NO_ARG_METHODS.computeIfAbsent(
                entity.getClass(), type -> new ConcurrentHashMap<String, Object>()
        );
        Object found = byName.get(name);
        if (found == null) {
            try {
                // getMethod only finds public methods, including inherited ones. Two threads may
                // both resolve the same name; they store the same result.
                found = entity.getClass().getMethod(name);
            } catch (NoSuchMethodException ignored) {
                found = NO_METHOD;
            }
            byName.put(name, found);
        }
        if (found == NO_METHOD) {
            return null;
        }
        try {
            return ((Method) found).invoke(entity);
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return null;
        }
    }

    @Nullable
    public static ServerPlayerEntity resolveContributionPlayer(
            DamageSource source, ServerWorld world
    ) {
        return ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(source, world);
    }

    @Nullable
    public static ServerPlayerEntity resolveContributionPlayer(
            DamageSource source, Entity target, ServerWorld world
    ) {
        return resolveResponsiblePlayer(source, target, world);
    }

    @Nullable
    private static ServerPlayerEntity resolveResponsiblePlayer(
            DamageSource source, Entity target, ServerWorld world
    ) {
        return ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(source, target, world);
    }

    private static boolean durablyCancelLoadedEncounters(
            CommandSource source, MinecraftServer server,
            EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site
    ) {
        return durablyCancelLoadedEncounters(source, server, state, site, null);
    }

    private static boolean durablyCancelLoadedEncounters(
            CommandSource source, MinecraftServer server,
            EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site,
            @Nullable UUID excludedEncounterId
    ) {
        // The cancellation ledger lives in the overworld. Without it nothing is cancelled and
        // false is returned.
        ServerWorld ledgerWorld = server == null ? null : server.func_71218_a(World.field_234918_g_);
        if (ledgerWorld == null) {
            source.func_197021_a(new StringTextComponent(
                    "Persistent boss cancellation requires the overworld ledger."
            ));
            return false;
        }
        // A set is used because the saved active encounter and the loaded bosses usually carry the
        // same id. Each id is cancelled once. The excluded id is left out from both sources.
        Set<UUID> encounters = new HashSet<UUID>();
        if (state.getActiveEncounterId() != null
                && !state.getActiveEncounterId().equals(excludedEncounterId)) {
            encounters.add(state.getActiveEncounterId());
        }
        for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(server, site)) {
            UUID id = encounterId(boss);
            if (id != null && !id.equals(excludedEncounterId)) {
                encounters.add(id);
            }
        }
        Entity actor = source.func_197022_f();
        UUID actorId = actor == null ? null : actor.func_110124_au();
        // Processing stops at the first failure and returns false. Encounters cancelled before it
        // stay cancelled.
        for (UUID encounterId : encounters) {
            try {
                terminalOrCancelEncounter(ledgerWorld, site, encounterId, actorId);
            } catch (RuntimeException exception) {
                source.func_197021_a(new StringTextComponent(
                        "Could not durably cancel " + site.getSiteId()
                                + " boss " + encounterId + ": " + exception.getMessage()
                ));
                return false;
            }
        }
        return true;
    }

    private static List<ShinobiNpcEntity.CustomEntity> loadedBosses(
            ServerWorld world, PersistentBossSiteDefinition site
    ) {
        return world == null || site == null
                ? Collections.emptyList()
                : loadedBossIndex(world).snapshot(world, site.getSiteId());
    }

    private static void registerLoadedBoss(ServerWorld world, ShinobiNpcEntity.CustomEntity actor) {
        // Only actors in this exact world whose stored site id matches their resolved site are
        // indexed.
        if (world == null || actor == null || actor.field_70170_p != world
                || !isEncounterActor(actor)) {
            return;
        }
        PersistentBossSiteDefinition site = siteForActor(actor);
        if (site == null || !site.getSiteId().equals(persistentBossSiteId(actor))) {
            return;
        }
        LoadedBossIndex index = LOADED_BOSS_INDEXES.get(world);
        if (index == null) {
            index = new LoadedBossIndex();
            LOADED_BOSS_INDEXES.put(world, index);
        }
        // Unlike the rebuild path, this registers the actor even when its encounter id is null.
        index.register(actor, site.getSiteId(), encounterId(actor));
    }

    private static LoadedBossIndex loadedBossIndex(ServerWorld world) {
        LoadedBossIndex current = LOADED_BOSS_INDEXES.get(world);
        if (current == null) {
            current = new LoadedBossIndex();
            LOADED_BOSS_INDEXES.put(world, current);
        }
        long now = world.func_82737_E();
        if (!loadedBossIndexRepairDue(
                current.initialized, now, current.lastRepairAttemptTick, current.nextRepairTick)) {
            return current;
        }
        // The attempt is stamped before scanning, so a failed scan still counts toward the
        // 100-tick spacing.
        current.lastRepairAttemptTick = now;
        LoadedBossIndex rebuilt = new LoadedBossIndex();
        rebuilt.lastRepairAttemptTick = now;
        try {
            // Scanning fills a separate index, and that index replaces the current one only after
            // the whole scan succeeds. A scan that throws leaves the event-maintained index
            // untouched.
            world.getEntities()
                    .filter(entity -> entity instanceof ShinobiNpcEntity.CustomEntity)
                    .forEach(entity -> registerLoadedBoss(world, (ShinobiNpcEntity.CustomEntity) entity, rebuilt));
            rebuilt.initialized = true;
            // Only the first successful rebuild uses the per-dimension phase. After that the index
            // is rebuilt every 6000 ticks.
            long delay = current.initialized
                    ? 6000L : bossIndexRepairPhase(
                            world.func_234923_W_().func_240901_a_().toString(), 6000L
                    );
            rebuilt.nextRepairTick = boundedFutureTick(now, delay);
            LOADED_BOSS_INDEXES.put(world, rebuilt);
            return rebuilt;
        } catch (RuntimeException scanFailure) {
            // Keep the existing event-maintained index and retry soon.
            current.nextRepairTick = boundedFutureTick(now, 100L);
            IceeramenMod.LOGGER.warn(
                    "Could not rebuild the persistent boss lifecycle index for {};"
                            + " the existing event-backed index remains active.",
                    world.func_234923_W_().func_240901_a_(), scanFailure
            );
            return current;
        }
    }

    /**
     * Long.MIN_VALUE in lastAttempt or nextRepairTick means "never set". If the clock moved
     * backwards, a rebuild is forced. Before the first successful rebuild, attempts are spaced at
     * least 100 ticks apart. After it, a rebuild runs once nextRepairTick is reached.
     */
    static boolean loadedBossIndexRepairDue(
            boolean initialized, long now, long lastAttempt, long nextRepairTick
    ) {
        if (lastAttempt != Long.MIN_VALUE && now < lastAttempt) {
            return true; // The server clock went backwards; make the repair pass immediate.
        }
        if (!initialized) {
            return lastAttempt == Long.MIN_VALUE || now - lastAttempt >= 100L;
        }
        return nextRepairTick == Long.MIN_VALUE || now >= nextRepairTick;
    }

    /**
     * Returns a tick offset in [1, boundedInterval - 1], so dimensions with different ids tend to
     * rebuild on different ticks. floorMod keeps negative hashes in range. The floor of 2 avoids a
     * modulus of zero: an interval of 1 yields 1, and 6000 yields 1..5999.
     */
    static long bossIndexRepairPhase(String dimensionId, long interval) {
        long boundedInterval = Math.max(2L, interval);
        int hash = dimensionId == null ? 0 : dimensionId.hashCode();
        return 1L + Math.floorMod(hash, boundedInterval - 1L);
    }

    /**
     * The delay is at least 1 tick. The sum saturates at Long.MAX_VALUE instead of wrapping
     * negative.
     */
    private static long boundedFutureTick(long now, long delay) {
        long boundedDelay = Math.max(1L, delay);
        return now > Long.MAX_VALUE - boundedDelay ? Long.MAX_VALUE : now + boundedDelay;
    }

    private static void registerLoadedBoss(
            ServerWorld world, ShinobiNpcEntity.CustomEntity actor, LoadedBossIndex index
    ) {
        if (world == null || actor == null || index == null
                || actor.field_70170_p != world || !isEncounterActor(actor)) {
            return;
        }
        PersistentBossSiteDefinition site = siteForActor(actor);
        UUID actorEncounterId = encounterId(actor);
        if (site == null || actorEncounterId == null
                || !site.getSiteId().equals(persistentBossSiteId(actor))) {
            return;
        }
        index.register(actor, site.getSiteId(), actorEncounterId);
    }

    private static List<ShinobiNpcEntity.CustomEntity> loadedBosses(
            MinecraftServer server, PersistentBossSiteDefinition site
    ) {
        // Bosses are collected from every loaded world of the server, one world's index at a time.
        List<ShinobiNpcEntity.CustomEntity> result = new ArrayList<ShinobiNpcEntity.CustomEntity>();
        if (server == null || site == null) {
            return result;
        }
        for (ServerWorld world : server.func_212370_w()) {
            result.addAll(loadedBosses(world, site));
        }
        return result;
    }

    private static int removeLoadedBosses(
            ServerWorld world, PersistentBossSiteDefinition site
    ) {
        int removed = 0;
        for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
            // Held jutsu and movement state is cleared before the entity is marked removed.
            cleanupBossLifecycle(boss);
            boss.func_70106_y();
            removed++;
        }
        return removed;
    }

    private static int removeLoadedBosses(MinecraftServer server, PersistentBossSiteDefinition site) {
        return removeLoadedBosses(server, site, null);
    }

    private static int removeLoadedBosses(
            MinecraftServer server, PersistentBossSiteDefinition site,
            @Nullable UUID excludedEncounterId
    ) {
        int removed = 0;
        for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(server, site)) {
            // A null excludedEncounterId removes every loaded boss of the site, including those
            // without an encounter id.
            if (excludedEncounterId != null && excludedEncounterId.equals(encounterId(boss))) {
                continue;
            }
            cleanupBossLifecycle(boss);
            boss.func_70106_y();
            removed++;
        }
        return removed;
    }

    private static int removeLoadedBossesForEncounter(
            ServerWorld world, PersistentBossSiteDefinition site, UUID encounterId
    ) {
        int removed = 0;
        for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
            if (encounterId.equals(encounterId(boss))) {
                cleanupBossLifecycle(boss);
                boss.func_70106_y();
                removed++;
            }
        }
        return removed;
    }

    private static void cancelBossDeath(
            LivingDeathEvent event, ShinobiNpcEntity.CustomEntity boss
    ) {
        // Cancelling the death and setting health to 1 keeps the boss alive at the lowest health.
        event.setCanceled(true);
        boss.func_70606_j(1.0F);
    }

    static void cleanupBossLifecycle(@Nullable ShinobiNpcEntity.CustomEntity boss) {
        if (boss == null) {
            return;
        }
        cleanupBossLifecycleLocal(boss);
        interruptHeldActions(boss);
    }

    public static void cleanupManagedEncounterActor(
            @Nullable ShinobiNpcEntity.CustomEntity actor
    ) {
        cleanupBossLifecycle(actor);
    }

    public static void cleanupBossLifecycleLocal(@Nullable ShinobiNpcEntity.CustomEntity boss) {
        if (boss == null) {
            return;
        }
        NpcTacticalSpacingController.cancelAerialMovement(boss);
        ShinobiNpcCombatBrain.cancelDustChannelLocal(boss);
        NpcModernJutsuAdapters.clearScorchCommitmentState(boss);
        NpcModernJutsuAdapters.clearDemonicIceMirrorsState(boss);

        ChidoriJutsuCastHelper.clearNpcActiveState(boss);
        ChidoriCurrentJutsuCastHelper.clearNpcActiveState(boss);
        ChidoriSpearJutsuCastHelper.clearNpcActiveState(boss);
        KirinCastHelper.clearNpcActiveState(boss);
    }

    private static ServerWorld overworld(CommandSource source) {
        ServerWorld world = source.func_197028_i().func_71218_a(World.field_234918_g_);
        if (world == null) {
            // Command handlers that need the overworld fail with this exception instead of working
            // on null.
            throw new IllegalStateException("Enhanced clan boss requires the overworld.");
        }
        return world;
    }

    private static boolean requireAdmin(@Nullable CommandSource source) {
        if (source == null) {
            return false;
        }
        // Level 2 is required. Lower levels get a message and false.
        if (source.func_197034_c(2)) {
            return true;
        }
        source.func_197021_a(
                new StringTextComponent("You need permission level 2 to manage the enhanced clan boss.")
        );
        return false;
    }

    /**
     * A non-positive increment adds nothing. The result is never negative and saturates at
     * Long.MAX_VALUE. For example, safeAdd(-5, 0) is 0 and safeAdd(Long.MAX_VALUE - 1, 5) is
     * Long.MAX_VALUE.
     */
    private static long safeAdd(long value, long increment) {
        if (increment <= 0L) {
            return Math.max(0L, value);
        }
        return value > Long.MAX_VALUE - increment
                ? Long.MAX_VALUE : Math.max(0L, value + increment);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static String formatDamageUnits(long units) {
        // One unit is a millionth of damage: 2_500_000 units prints "2.500". Locale.ROOT keeps the
        // decimal point a dot on every server locale.
        return String.format(Locale.ROOT, "%.3f", Math.max(0L, units) / 1_000_000.0D);
    }

    private static String safeFailureMessage(Throwable failure) {
        if (failure == null || failure.getMessage() == null
                || failure.getMessage().trim().isEmpty()) {
            // A missing or blank message falls back to the exception's simple class name, or
            // "unknown failure" for null.
            return failure == null ? "unknown failure" : failure.getClass().getSimpleName();
        }
        String message = failure.getMessage().trim();
        // Messages are cut to 160 characters before being shown.
        return message.length() <= 160 ? message : message.substring(0, 160);
    }

    private static String formatTicks(long ticks) {
        // At 20 ticks per second, 2500 ticks is 125 s and prints "2m 5s". Negative input prints
        // "0m 0s".
        long seconds = Math.max(0L, ticks) / 20L;
        return (seconds / 60L) + "m " + (seconds % 60L) + "s";
    }

}
