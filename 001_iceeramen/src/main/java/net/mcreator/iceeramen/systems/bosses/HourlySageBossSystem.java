package net.mcreator.iceeramen.systems.bosses;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.World;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Static-only holder whose public static handlers are picked up from the Forge event bus; the
 * private constructor prevents instances.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class HourlySageBossSystem {
    /**
     * Length of each selection window in game ticks; at the standard 20 ticks per second, 72000
     * ticks is one hour.
     */
    public static final long WINDOW_TICKS = 72000L;
    /**
     * Spawn centre for FIXED_ANCHOR windows; its coordinates are announced at selection time and
     * it is the centre of the square fallback search.
     */
    public static final BlockPos FIXED_ANCHOR = new BlockPos(4972, 130, 3759);
    /**
     * A fixed-anchor boss is attempted only while an eligible player is within this distance of
     * the anchor, compared squared (32 × 32 = 1024).
     */
    public static final double FIXED_ACTIVATION_RADIUS = 32.0D;
    /**
     * Both the player-to-boss distance and the player-to-anchor horizontal distance must be within
     * this radius, compared squared against 4096.
     */
    public static final double CONTRIBUTION_ARENA_RADIUS = 64.0D;
    /**
     * NEAR_PLAYER spawns pick a distance uniformly between this minimum and
     * NEAR_PLAYER_MAXIMUM_DISTANCE.
     */
    public static final double NEAR_PLAYER_MINIMUM_DISTANCE = 24.0D;
    public static final double NEAR_PLAYER_MAXIMUM_DISTANCE = 48.0D;
    /**
     * An active boss absent from loaded terrain this long is rebuilt; at 20 ticks per second this
     * is 10 seconds.
     */
    public static final int MISSING_ENTITY_RECOVERY_TICKS = 200;
    public static final String ENCOUNTER_TYPE = "hourly_sage_world_boss";
    /**
     * The three persistent-data keys below are written together by markManaged, checked together
     * by hasCoherentManagedTags and removed together by discardLocal.
     */
    public static final String MANAGED_KEY = "iceeramen_hourly_sage_boss";
    public static final String ENCOUNTER_ID_KEY = "iceeramen_hourly_sage_encounter";
    public static final String TEMPLATE_ID_KEY = "iceeramen_hourly_sage_template";
    /**
     * tick() runs only on game ticks divisible by this value, so every interval below is only
     * checked at 20-tick granularity.
     */
    private static final int TICK_INTERVAL = 20;
    /**
     * Each materialization attempt first pushes the next attempt this far ahead, so a failed
     * placement retries no sooner than 100 ticks later.
     */
    private static final int MATERIALIZATION_RETRY_TICKS = 100;
    private static final int BOSS_LEVEL = 80;
    private static final double BOSS_HEALTH_BASE = 450.0D;
    private static final double BOSS_ATTACK_DAMAGE = 14.0D;
    private static final double BOSS_FOLLOW_RANGE = 56.0D;
    /**
     * Number of random ring positions tried around a player before the attempt is dropped until
     * the next retry.
     */
    private static final int SAFE_RING_ATTEMPTS = 20;
    static final int FIXED_HORIZONTAL_FALLBACK_RADIUS = 4;
    /**
     * Vertical offsets tried per column, starting at the anchor height and widening symmetrically
     * down and up to 4 blocks.
     */
    private static final int[] FIXED_Y_OFFSETS = {0, -1, 1, -2, 2, -3, 3, -4, 4};
    private static final UUID SYSTEM_MESSAGE_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
    /**
     * UUIDs of entities being added by this class right now; onEntityJoinWorld leaves the entity's
     * flags alone only for members of this set.
     */
    private static final Set<UUID> AUTHORIZED_ENTITY_ADDS = new HashSet<>();
    /**
     * Name of a compound in player persistent data that maps each reward receipt key to the
     * session UUID string of the connection that applied it.
     */
    private static final String REWARD_MARKERS_KEY = "iceeramen_hourly_sage_reward_markers";
    /**
     * Standard NBT tag type ids: 10 is a compound, 8 is a string.
     */
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_STRING = 8;
    /**
     * Player UUID to a random UUID that identifies the current connection; replaced at each login
     * and removed at logout.
     */
    private static final Map<UUID, UUID> CONNECTION_SESSIONS = new HashMap<UUID, UUID>();
    /**
     * The outbox is cached for one MinecraftServer instance, recorded in rewardOutboxServer, and
     * reopened when that instance changes.
     */
    private static HourlySageBossRewardOutbox rewardOutbox;
    private static MinecraftServer rewardOutboxServer;
    private HourlySageBossSystem() {}

    @SubscribeEvent
    public static void onWorldTick(TickEvent.WorldTickEvent event) {
        if (event == null || event.phase != TickEvent.Phase.END || event.world.field_72995_K)
            return;
        if (!(event.world instanceof ServerWorld))
            return;
        ServerWorld world = (ServerWorld) event.world;
        if (!World.field_234918_g_.equals(world.func_234923_W_()) || world.func_82737_E() % TICK_INTERVAL != 0L)
            return;
        tick(world, HourlySageBossSavedData.get(world));
        reconcileOnlineRewards(world.func_73046_m());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
        if (event == null || event.isCanceled() || event.getWorld().func_201670_d()
                || !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity))
            return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntity();
        if (!HourlySageBossDefinitionRegistry.ownsTemplate(npc.getTemplateId()))
            return;
        // A boss-template entity outside that dimension, or without coherent tags, has its tags
        // stripped, is removed and has its join cancelled.
        if (!(event.getWorld() instanceof ServerWorld)
                || !World.field_234918_g_.equals(((ServerWorld) event.getWorld()).func_234923_W_())
                || !hasCoherentManagedTags(npc)) {
            discardLocal(npc);
            event.setCanceled(true);
            return;
        }
        // Entities with coherent tags that join outside admitBoss or restoreMissingActor, such as
        // ones loaded from a saved chunk, still join but get both flags set to true; tickActive
        // later sets them to the difficulty state if the entity is authoritative.
        if (!AUTHORIZED_ENTITY_ADDS.contains(npc.func_110124_au())) {
            npc.func_94061_f(true);
            npc.func_184224_h(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event == null || event.isCanceled()
                || !(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
                || event.getEntityLiving().field_70170_p.field_72995_K)
            return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        if (!isSchedulerTemplate(npc))
            return;
        if (!(npc.field_70170_p instanceof ServerWorld)) {
            event.setCanceled(true);
            return;
        }
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        HourlySageBossSavedData data = HourlySageBossSavedData.get(world);
        if (world.func_175659_aa() == Difficulty.PEACEFUL || !isAuthoritativeActor(data, npc))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event == null || event.isCanceled() || event.getAmount() <= 0.0F || !Float.isFinite(event.getAmount())
                || !(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
                || !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
            return;
        }
        ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        if (!isSchedulerTemplate(boss))
            return;
        ServerWorld world = (ServerWorld) boss.field_70170_p;
        HourlySageBossSavedData data = HourlySageBossSavedData.get(world);
        if (!isAuthoritativeActor(data, boss)) {
            event.setCanceled(true);
            return;
        }
        // Damage beyond the remaining health is not counted: a 30-point hit on a boss with 12
        // health records 12, which damageUnits turns into 12000 units.
        double applied = Math.min(event.getAmount(), Math.max(0.0D, boss.func_110143_aJ()));
        long units = damageUnits(applied);
        if (units <= 0L)
            return;
        // Damage from a player who fails the arena check is still recorded, but with null in place
        // of a player id.
        ServerPlayerEntity player = EnhancedClanBossSystem.resolveContributionPlayer(event.getSource(), world);
        if (!isContributionEligible(player, world, boss, data.getEncounterAnchor()))
            player = null;
        try {
            data.recordContribution(player == null ? null : player.func_110124_au(), units);
        } catch (RuntimeException invalidState) {
            event.setCanceled(true);
            boss.func_94061_f(true);
            boss.func_184224_h(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null || !(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
                || !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
            return;
        }
        ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        if (!isSchedulerTemplate(boss))
            return;
        ServerWorld world = (ServerWorld) boss.field_70170_p;
        HourlySageBossSavedData data = HourlySageBossSavedData.get(world);
        if (!isAuthoritativeActor(data, boss))
            return;
        try {
            List<UUID> qualifying = qualifyingContributors(data, world, boss);
            List<UUID> recipients = winningRewardRecipients(data.getEncounterId(), data.getSelectedTemplateId(), qualifying);
            data.beginSettlement(recipients);
            // A failed commit is turned into an exception so the catch below cancels the death and
            // keeps the boss at 1 or more health instead of losing the rewards.
            if (!commitPendingSettlement(world, data))
                throw new IllegalStateException("Hourly Sage reward outbox is unavailable.");
        } catch (RuntimeException invalidSettlement) {
            event.setCanceled(true);
            boss.func_70606_j(Math.max(1.0F, boss.func_110143_aJ()));
            boss.func_94061_f(true);
            boss.func_184224_h(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event == null || !(event.getPlayer() instanceof ServerPlayerEntity))
            return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        CONNECTION_SESSIONS.put(player.func_110124_au(), UUID.randomUUID());
        reconcilePlayerRewards(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event == null || !(event.getOriginal() instanceof ServerPlayerEntity)
                || !(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        CompoundNBT source = event.getOriginal().getPersistentData();
        if (source.func_150297_b(REWARD_MARKERS_KEY, TAG_COMPOUND)) {
            event.getPlayer().getPersistentData().func_218657_a(REWARD_MARKERS_KEY, source.func_74775_l(REWARD_MARKERS_KEY).func_74737_b());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event != null && event.getPlayer() != null)
            CONNECTION_SESSIONS.remove(event.getPlayer().func_110124_au());
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        AUTHORIZED_ENTITY_ADDS.clear();
        CONNECTION_SESSIONS.clear();
        if (rewardOutbox != null)
            rewardOutbox.close();
        rewardOutbox = null;
        rewardOutboxServer = null;
    }

    /**
     * Matches on template ownership only; tags and saved data are not checked.
     */
    public static boolean isSchedulerTemplate(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && HourlySageBossDefinitionRegistry.ownsTemplate(npc.getTemplateId());
    }

    public static boolean suppressesGenericNpcRewards(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return isSchedulerTemplate(npc);
    }

    /**
     * Requires the template and coherent tags but does not consult the saved data, so a stale
     * tagged entity from an older encounter still counts.
     */
    public static boolean isManagedActor(@Nullable Entity entity) {
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
            return false;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
        return isSchedulerTemplate(npc) && hasCoherentManagedTags(npc);
    }

    /**
     * True when either argument is a managed actor and the other is a server player, in either
     * order.
     */
    public static boolean bypassesVillageMissionIsolation(@Nullable Entity first, @Nullable Entity second) {
        return (isManagedActor(first) && second instanceof ServerPlayerEntity)
                || (isManagedActor(second) && first instanceof ServerPlayerEntity);
    }

    private static void tick(ServerWorld world, HourlySageBossSavedData data) {
        // A disabled system removes every loaded boss-template entity on each pass and does
        // nothing else.
        if (data.isDisabled()) {
            discardAllLoadedActors(world, null);
            return;
        }
        long now = world.func_82737_E();
        // The first pass after initialization only sets up the schedule and clears entities;
        // selection waits for a later pass.
        if (!data.isInitialized()) {
            data.initialize(now, WINDOW_TICKS);
            discardAllLoadedActors(world, null);
            return;
        }
        HourlySageBossRewardOutbox outbox = ensureRewardOutbox(world.func_73046_m());
        UUID currentEncounter = data.getEncounterId();
        // If the outbox already stores the current encounter, settlement is finished here, so an
        // encounter already written is not enqueued a second time.
        if ((data.getEncounterState() == HourlySageBossSavedData.EncounterState.ACTIVE
                || data.getEncounterState() == HourlySageBossSavedData.EncounterState.SETTLING)
                && outbox != null && outbox.hasEncounter(currentEncounter)) {
            // The outbox already holds this encounter.
            data.finishSettlementAfterDurableOutbox();
        }
        // Retries a settlement whose outbox write failed earlier, for example while storage could
        // not be opened.
        if (data.getEncounterState() == HourlySageBossSavedData.EncounterState.SETTLING)
            commitPendingSettlement(world, data);
        // At a window boundary an unspawned PENDING selection is expired and a new window chosen;
        // an ACTIVE or SETTLING encounter instead moves the boundary forward without replacing it.
        if (now >= data.getNextSelectionTick()) {
            if (data.getEncounterState() == HourlySageBossSavedData.EncounterState.PENDING)
                data.expirePendingSelection();
            if (data.getEncounterState() != HourlySageBossSavedData.EncounterState.ACTIVE
                    && data.getEncounterState() != HourlySageBossSavedData.EncounterState.SETTLING) {
                selectWindow(world, data, now);
            } else {
                data.advanceBlockedWindow(now, WINDOW_TICKS);
            }
        }
        HourlySageBossSavedData.EncounterState state = data.getEncounterState();
        // While PENDING, no boss entity should exist, so all loaded ones are removed before any
        // attempt; attempts stop once the window end is reached.
        if (state == HourlySageBossSavedData.EncounterState.PENDING) {
            discardAllLoadedActors(world, null);
            if (now < data.getWindowEndTick()
                    && now >= data.getNextMaterializationAttemptTick()
                    && world.func_175659_aa() != Difficulty.PEACEFUL)
                tryMaterialize(world, data, now);
        } else if (state == HourlySageBossSavedData.EncounterState.ACTIVE) {
            tickActive(world, data, now);
        } else if (state == HourlySageBossSavedData.EncounterState.SETTLING) {
            discardAllLoadedActors(world, null);
        } else {
            discardAllLoadedActors(world, null);
        }
    }

    private static void selectWindow(ServerWorld world, HourlySageBossSavedData data, long now) {
        // The seed comes from the world's random and is saved with the window, so later player and
        // ring choices are derived from it combined with the tick.
        long seed = world.field_73012_v.nextLong();
        Random random = new Random(seed);
        List<HourlySageBossDefinition> definitions = HourlySageBossDefinitionRegistry.definitions();
        HourlySageBossDefinition selected = definitions.get(random.nextInt(definitions.size()));
        // Template and mode are each chosen uniformly from this seeded Random: one template index,
        // then a coin flip between the two modes.
        HourlySageBossSavedData.LocationMode mode = random.nextBoolean()
                ? HourlySageBossSavedData.LocationMode.NEAR_PLAYER
                : HourlySageBossSavedData.LocationMode.FIXED_ANCHOR;
        // NEAR_PLAYER stores BlockPos.field_177992_a as its planned position, because the real
        // position is only known once placement succeeds.
        BlockPos planned = mode == HourlySageBossSavedData.LocationMode.FIXED_ANCHOR
                ? FIXED_ANCHOR : BlockPos.field_177992_a;
        data.beginSelectionWindow(now, WINDOW_TICKS, selected.getTemplateId(), mode, planned, seed, UUID.randomUUID());
        // Only fixed-anchor windows are announced at selection; near-player windows are announced
        // when admitBoss places the boss.
        if (mode == HourlySageBossSavedData.LocationMode.FIXED_ANCHOR) {
            announce(world, selected.getDisplayName() + " has been sensed near "
                    + coordinates(FIXED_ANCHOR) + ".");
        }
    }

    private static void tryMaterialize(ServerWorld world, HourlySageBossSavedData data, long now) {
        // The delay is recorded before trying, so a failed or skipped attempt waits
        // MATERIALIZATION_RETRY_TICKS either way.
        data.delayMaterialization(HourlySageBossSavedData.safeAdd(now, MATERIALIZATION_RETRY_TICKS));
        if (data.getLocationMode() == HourlySageBossSavedData.LocationMode.FIXED_ANCHOR) {
            // The anchor must be loaded and an eligible player must be within
            // FIXED_ACTIVATION_RADIUS of it.
            if (world.func_175667_e(FIXED_ANCHOR)
                    && findEligiblePlayerNear(world, FIXED_ANCHOR, FIXED_ACTIVATION_RADIUS) != null) {
                materializeAtFixedAnchor(world, data);
            }
        } else {
            // XOR with the current tick gives each attempt a different choice among the eligible
            // players.
            ServerPlayerEntity player = randomEligiblePlayer(world, data.getSelectionSeed() ^ now);
            if (player != null)
                materializeNearPlayer(world, data, player, now);
        }
    }

    private static void materializeAtFixedAnchor(ServerWorld world, HourlySageBossSavedData data) {
        ShinobiNpcEntity.CustomEntity boss = createConfiguredBoss(world, data);
        if (boss == null)
            return;
        boolean placed = placeInLoadedHorizontalFallback(world, boss, FIXED_ANCHOR,
                FIXED_HORIZONTAL_FALLBACK_RADIUS);
        // Passing false announces the spawn only when the placed position differs from the
        // announced anchor, which happens when the fallback search moved it.
        if (!placed || !admitBoss(world, data, boss, 0.0F, false))
            discardLocal(boss);
    }

    private static void materializeNearPlayer(ServerWorld world, HourlySageBossSavedData data,
            ServerPlayerEntity player, long now) {
        ShinobiNpcEntity.CustomEntity boss = createConfiguredBoss(world, data);
        if (boss == null)
            return;
        // Seed mixes the window seed, the tick and the player's UUID low bits so ring positions
        // differ per attempt and per player.
        Random random = new Random(data.getSelectionSeed() ^ now ^ player.func_110124_au().getLeastSignificantBits());
        boolean placed = false;
        for (int attempt = 0; attempt < SAFE_RING_ATTEMPTS; attempt++) {
            // Example: nextDouble 0.5 gives 24 + 0.5 × 24 = 36 blocks from the player.
            double distance = NEAR_PLAYER_MINIMUM_DISTANCE
                    + random.nextDouble() * (NEAR_PLAYER_MAXIMUM_DISTANCE - NEAR_PLAYER_MINIMUM_DISTANCE);
            double angle = random.nextDouble() * Math.PI * 2.0D;
            int x = MathHelper.func_76128_c(player.func_226277_ct_() + Math.cos(angle) * distance);
            int z = MathHelper.func_76128_c(player.func_226281_cx_() + Math.sin(angle) * distance);
            // The probe uses the player's height only for the border and loaded checks; the spawn
            // height comes from the heightmap below.
            BlockPos probe = new BlockPos(x, player.func_226278_cu_(), z);
            if (!world.func_175723_af().func_177746_a(probe) || !world.func_175667_e(probe))
                continue;
            // Surface height of the column, ignoring leaves, is used as the candidate feet
            // position.
            int y = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (ShinobiNpcSpawnSafety.placeForSpawn(world, boss, x + 0.5D, y, z + 0.5D, true, true)) {
                placed = true;
                break;
            }
        }
        // Yaw faces the player: a player directly towards +z gives atan2 of 90 degrees, minus 90,
        // so yaw 0.
        float yaw = (float) (Math.atan2(player.func_226281_cx_() - boss.func_226281_cx_(), player.func_226277_ct_() - boss.func_226277_ct_()) * 180.0D / Math.PI) - 90.0F;
        if (!placed || !admitBoss(world, data, boss, yaw, true))
            discardLocal(boss);
    }

    private static boolean placeInLoadedHorizontalFallback(ServerWorld world, ShinobiNpcEntity.CustomEntity boss,
            BlockPos center, int maximumRadius) {
        // Searches square rings outward from the centre, capped by
        // FIXED_HORIZONTAL_FALLBACK_RADIUS; radius 4 covers 81 columns and radius 1 covers 9.
        int cap = Math.max(0, Math.min(FIXED_HORIZONTAL_FALLBACK_RADIUS, maximumRadius));
        for (int radius = 0; radius <= cap; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only the ring's perimeter, so radius 0 tests one column and radius 1
                    // tests 8 more.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius)
                        continue;
                    BlockPos column = center.func_177982_a(dx, 0, dz);
                    // Columns outside the world border or in unloaded chunks are skipped.
                    if (!world.func_175723_af().func_177746_a(column) || !world.func_175667_e(column))
                        continue;
                    // Scan the preferred anchor altitude first, then alternate below and above it.
                    for (int yOffset : FIXED_Y_OFFSETS) {
                        if (ShinobiNpcSpawnSafety.placeForSpawn(world, boss, column.func_177958_n() + 0.5D,
                                center.func_177956_o() + yOffset, column.func_177952_p() + 0.5D, true, true)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Nullable
    private static ShinobiNpcEntity.CustomEntity createConfiguredBoss(ServerWorld world, HourlySageBossSavedData data) {
        String templateId = data.getSelectedTemplateId();
        UUID encounterId = data.getEncounterId();
        if (templateId == null || encounterId == null || !HourlySageBossDefinitionRegistry.ownsTemplate(templateId))
            return null;
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
        ShinobiNpcEntity.CustomEntity boss;
        try {
            boss = ShinobiNpcEntity.createForTemplate(world, templateId);
            boss.configure(template, BOSS_LEVEL, null, ENCOUNTER_TYPE);
        } catch (RuntimeException unavailableTemplate) {
            return null;
        }
        boss.func_110148_a(Attributes.field_233818_a_)
                .func_111128_a(Math.min(1024.0D, 2070.0D));
        boss.func_110148_a(Attributes.field_233823_f_).func_111128_a(BOSS_ATTACK_DAMAGE);
        boss.func_110148_a(Attributes.field_233819_b_).func_111128_a(BOSS_FOLLOW_RANGE);
        // Health is set after the attributes so the boss starts full under the new maximum.
        boss.func_70606_j(boss.func_110138_aP());
        boss.func_110163_bv();
        boss.setEncounterTeamId("hourly_sage:" + encounterId);
        // Tags must be written before the entity is added, otherwise onEntityJoinWorld would
        // reject it.
        markManaged(boss, encounterId, templateId);
        return boss;
    }

    private static boolean admitBoss(ServerWorld world, HourlySageBossSavedData data,
            ShinobiNpcEntity.CustomEntity boss, float yaw, boolean alwaysAnnounce) {
        boss.field_70177_z = yaw;
        boss.field_70761_aq = yaw;
        boss.field_70759_as = yaw;
        UUID entityId = boss.func_110124_au();
        // Registering the UUID around the add keeps onEntityJoinWorld from setting the flags;
        // finally removes it even if the add throws.
        AUTHORIZED_ENTITY_ADDS.add(entityId);
        boolean added;
        try {
            added = world.func_217376_c(boss);
        } finally {
            AUTHORIZED_ENTITY_ADDS.remove(entityId);
        }
        if (!added)
            return false;
        // Uses the position after placement, which can differ from the anchor by the fallback
        // offsets.
        BlockPos actual = new BlockPos(boss.func_226277_ct_(), boss.func_226278_cu_(), boss.func_226281_cx_());
        BlockPos announced = data.getEncounterAnchor();
        try {
            // If the saved data refuses the binding, the already-added entity is removed here.
            data.activate(entityId, actual);
        } catch (RuntimeException invalidAuthority) {
            discardLocal(boss);
            return false;
        }
        HourlySageBossDefinition definition = HourlySageBossDefinitionRegistry.require(boss.getTemplateId());
        if (alwaysAnnounce || !actual.equals(announced)) {
            announce(world, definition.getDisplayName() + " has appeared at " + coordinates(actual) + ".");
        }
        return true;
    }

    private static void tickActive(ServerWorld world, HourlySageBossSavedData data, long now) {
        ShinobiNpcEntity.CustomEntity active = null;
        // Keeps the first authoritative actor found and removes every other boss-template entity,
        // including duplicates that also pass the check.
        for (ShinobiNpcEntity.CustomEntity candidate : loadedHourlyActors(world)) {
            if (isAuthoritativeActor(data, candidate) && active == null) {
                active = candidate;
            } else {
                discardLocal(candidate);
            }
        }
        if (active != null) {
            // The active boss's two flags follow the difficulty, set to true on PEACEFUL and false
            // otherwise.
            boolean peaceful = world.func_175659_aa() == Difficulty.PEACEFUL;
            active.func_94061_f(peaceful);
            active.func_184224_h(peaceful);
            double maxHealth = Math.max(1.0D, active.func_110138_aP());
            // Saves health as a fraction clamped to [0.000001, 1] together with position; for
            // example 256 of 1024 health saves 0.25.
            data.checkpointActive(Math.max(1.0E-6D, Math.min(1.0D, active.func_110143_aJ() / maxHealth)),
                    new BlockPos(active.func_226277_ct_(), active.func_226278_cu_(), active.func_226281_cx_()));
            return;
        }

        // A chunk may be temporarily unloaded. The absent-boss timer only runs while the last
        // recorded actor position is inside loaded terrain.
        BlockPos lastPosition = data.getActorPosition();
        if (!world.func_175667_e(lastPosition))
            return;
        // Called on every pass where the actor is absent while its last position is loaded.
        data.markMissing(now);
        if (data.isMissingFor(now, MISSING_ENTITY_RECOVERY_TICKS)
                && world.func_175659_aa() != Difficulty.PEACEFUL) {
            restoreMissingActor(world, data);
        }
    }

    private static void restoreMissingActor(ServerWorld world, HourlySageBossSavedData data) {
        // Rebuilds the boss for the same encounter and template, searching only the 3 × 3 columns
        // around the last recorded position.
        ShinobiNpcEntity.CustomEntity boss = createConfiguredBoss(world, data);
        if (boss == null)
            return;
        BlockPos planned = data.getActorPosition();
        boolean placed = placeInLoadedHorizontalFallback(world, boss, planned, 1);
        if (!placed) {
            discardLocal(boss);
            return;
        }
        // Restored health is the saved fraction of the new maximum with a floor of 1: 0.25 of 1024
        // gives 256.
        boss.func_70606_j((float) Math.max(1.0D, boss.func_110138_aP() * data.getActiveHealthFraction()));
        UUID entityId = boss.func_110124_au();
        AUTHORIZED_ENTITY_ADDS.add(entityId);
        boolean added;
        try {
            // Same authorized-add guard as admitBoss, so the rebuilt entity joins without the
            // flags being set.
            added = world.func_217376_c(boss);
        } finally {
            AUTHORIZED_ENTITY_ADDS.remove(entityId);
        }
        if (!added) {
            discardLocal(boss);
            return;
        }
        try {
            // A rejected binding removes the rebuilt entity; the missing timer then restores again
            // on a later pass.
            data.bindRecoveredEntity(entityId, new BlockPos(boss.func_226277_ct_(), boss.func_226278_cu_(), boss.func_226281_cx_()));
        } catch (RuntimeException invalidRecovery) {
            discardLocal(boss);
        }
    }

    private static List<UUID> qualifyingContributors(HourlySageBossSavedData data, ServerWorld world,
            ShinobiNpcEntity.CustomEntity boss) {
        List<UUID> result = new ArrayList<UUID>();
        long total = data.getTotalDamageUnits();
        for (Map.Entry<UUID, Long> row : data.getContributionDamage().entrySet()) {
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(row.getKey());
            if (EnhancedClanBossSystem.meetsContributionThreshold(row.getValue(), total)
                    && isContributionEligible(player, world, boss, data.getEncounterAnchor())) {
                result.add(row.getKey());
            }
        }
        // Sorting by the UUID string gives a stable order, independent of map iteration, for the
        // roster passed on.
        Collections.sort(result, new Comparator<UUID>() {
            @Override
            public int compare(UUID left, UUID right) {
                return left.toString().compareTo(right.toString());
            }
        });
        return result;
    }

    // Keeps only the qualifying contributors the reward policy selects for this encounter.
    private static List<UUID> winningRewardRecipients(UUID encounterId, String templateId, List<UUID> qualifying) {
        // A null roster is rejected; an empty one yields an empty recipient list.
        if (qualifying == null)
            throw new IllegalArgumentException("Hourly Sage reward qualification roster is required.");
        List<UUID> recipients = new ArrayList<UUID>();
        for (UUID contributorId : qualifying) {
            if (HourlySageBossRewardPolicy.receivesReward(encounterId, templateId, contributorId))
                recipients.add(contributorId);
        }
        return recipients;
    }

    // Settlement finishes only once the outbox has stored the encounter; on failure the state stays SETTLING.
    private static boolean commitPendingSettlement(ServerWorld world, HourlySageBossSavedData data) {
        if (data.getEncounterState() != HourlySageBossSavedData.EncounterState.SETTLING
                || data.getSelectedTemplateId() == null || data.getEncounterId() == null) {
            return false;
        }
        HourlySageBossRewardOutbox outbox = ensureRewardOutbox(world.func_73046_m());
        if (outbox == null)
            return false;
        try {
            // Storage failure closes and drops the cached outbox so the next call reopens it; any
            // other failure leaves the state SETTLING to retry.
            outbox.enqueueEncounter(data.getEncounterId(), data.getSelectedTemplateId(), data.getRewardRecipients());
            data.finishSettlementAfterDurableOutbox();
            return true;
        } catch (IOException unavailableStorage) {
            invalidateRewardOutbox(outbox);
            return false;
        } catch (RuntimeException invalidSettlement) {
            return false;
        }
    }

    @Nullable
    private static ServerPlayerEntity randomEligiblePlayer(ServerWorld world, long seed) {
        List<ServerPlayerEntity> eligible = new ArrayList<ServerPlayerEntity>();
        for (ServerPlayerEntity player : world.func_217369_A()) {
            if (isEligiblePlayer(player, world))
                eligible.add(player);
        }
        return eligible.isEmpty() ? null : eligible.get(new Random(seed).nextInt(eligible.size()));
    }

    @Nullable
    private static ServerPlayerEntity findEligiblePlayerNear(ServerWorld world, BlockPos position, double radius) {
        double radiusSq = radius * radius;
        Vector3d center = Vector3d.func_237489_a_(position);
        for (ServerPlayerEntity player : world.func_217369_A()) {
            if (isEligiblePlayer(player, world)
                    && player.func_70092_e(center.field_72450_a, center.field_72448_b, center.field_72449_c) <= radiusSq) {
                return player;
            }
        }
        return null;
    }

    private static boolean isEligiblePlayer(@Nullable ServerPlayerEntity player, ServerWorld world) {
        return player != null && player.field_70170_p == world && player.func_70089_S() && !player.func_184812_l_()
                && !player.func_175149_v();
    }

    private static boolean isContributionEligible(@Nullable ServerPlayerEntity player, ServerWorld world,
            ShinobiNpcEntity.CustomEntity boss, BlockPos encounterAnchor) {
        // Both a 3D check to the boss and a horizontal check to the anchor apply: a player 50
        // blocks east and 50 north of the anchor gives 2500 + 2500 = 5000, above 4096, so it
        // fails.
        return isEligiblePlayer(player, world) && boss != null
                && player.func_70068_e(boss) <= CONTRIBUTION_ARENA_RADIUS * CONTRIBUTION_ARENA_RADIUS
                && encounterAnchor != null
                && horizontalDistanceSq(player, encounterAnchor)
                        <= CONTRIBUTION_ARENA_RADIUS * CONTRIBUTION_ARENA_RADIUS;
    }

    private static double horizontalDistanceSq(Entity entity, BlockPos anchor) {
        // Measures to the centre of the anchor block by adding 0.5 on x and z.
        double dx = entity.func_226277_ct_() - (anchor.func_177958_n() + 0.5D);
        double dz = entity.func_226281_cx_() - (anchor.func_177952_p() + 0.5D);
        return dx * dx + dz * dz;
    }

    private static List<ShinobiNpcEntity.CustomEntity> loadedHourlyActors(ServerWorld world) {
        // Walks every loaded entity on each call, so each pass that calls it scans the whole
        // world.
        List<ShinobiNpcEntity.CustomEntity> result = new ArrayList<ShinobiNpcEntity.CustomEntity>();
        world.getEntities().forEach(entity -> {
            if (entity instanceof ShinobiNpcEntity.CustomEntity
                    && isSchedulerTemplate((ShinobiNpcEntity.CustomEntity) entity)) {
                result.add((ShinobiNpcEntity.CustomEntity) entity);
            }
        });
        return result;
    }

    private static void discardAllLoadedActors(ServerWorld world,
            @Nullable ShinobiNpcEntity.CustomEntity retained) {
        for (ShinobiNpcEntity.CustomEntity actor : loadedHourlyActors(world)) {
            if (actor != retained)
                discardLocal(actor);
        }
    }

    private static boolean isAuthoritativeActor(HourlySageBossSavedData data, ShinobiNpcEntity.CustomEntity npc) {
        // Authoritative means coherent tags, an encounter id and UUID that the saved data accepts
        // as active, and a template equal to the selected one.
        UUID encounter = encounterId(npc);
        return data != null && npc != null && hasCoherentManagedTags(npc)
                && data.matchesActive(encounter, npc.func_110124_au())
                && npc.getTemplateId().equals(data.getSelectedTemplateId());
    }

    private static boolean hasCoherentManagedTags(ShinobiNpcEntity.CustomEntity npc) {
        // The template id stored in the tags must equal the entity's own template id; a mismatch
        // makes the entity unmanaged.
        return npc != null && npc.getPersistentData().func_74767_n(MANAGED_KEY)
                && npc.getPersistentData().func_186855_b(ENCOUNTER_ID_KEY)
                && npc.getPersistentData().func_150297_b(TEMPLATE_ID_KEY, TAG_STRING)
                && npc.getTemplateId().equals(npc.getPersistentData().func_74779_i(TEMPLATE_ID_KEY));
    }

    @Nullable
    private static UUID encounterId(ShinobiNpcEntity.CustomEntity npc) {
        // Returns null without coherent tags, which in turn fails matchesActive inside
        // isAuthoritativeActor.
        return hasCoherentManagedTags(npc)
                ? npc.getPersistentData().func_186857_a(ENCOUNTER_ID_KEY) : null;
    }

    private static void markManaged(ShinobiNpcEntity.CustomEntity npc, UUID encounterId, String templateId) {
        npc.getPersistentData().func_74757_a(MANAGED_KEY, true);
        npc.getPersistentData().func_186854_a(ENCOUNTER_ID_KEY, encounterId);
        npc.getPersistentData().func_74778_a(TEMPLATE_ID_KEY, templateId);
    }

    private static void discardLocal(ShinobiNpcEntity.CustomEntity npc) {
        // Already-removed entities are skipped; the tags are stripped before removal so the entity
        // no longer passes hasCoherentManagedTags.
        if (npc == null || npc.field_70128_L)
            return;
        npc.getPersistentData().func_82580_o(MANAGED_KEY);
        npc.getPersistentData().func_82580_o(ENCOUNTER_ID_KEY);
        npc.getPersistentData().func_82580_o(TEMPLATE_ID_KEY);
        npc.func_70106_y();
    }

    @Nullable
    private static HourlySageBossRewardOutbox ensureRewardOutbox(MinecraftServer server) {
        if (server == null)
            return null;
        if (rewardOutbox != null && rewardOutboxServer == server)
            return rewardOutbox;
        if (rewardOutbox != null) {
            rewardOutbox.close();
            rewardOutbox = null;
        }
        rewardOutboxServer = server;
        try {
            rewardOutbox = HourlySageBossRewardOutbox.open(
                    server.func_240776_a_(FolderName.field_237253_i_));
        } catch (IOException | RuntimeException unavailableStorage) {
            rewardOutbox = null;
        }
        return rewardOutbox;
    }

    private static void reconcileOnlineRewards(MinecraftServer server) {
        // Reconciles every online player on the server, not only those in the boss dimension.
        if (server == null)
            return;
        for (ServerPlayerEntity player : server.func_184103_al().func_181057_v())
            reconcilePlayerRewards(player);
    }

    private static void reconcilePlayerRewards(ServerPlayerEntity player) {
        // Grants a pending reward once, marks it with the current session, and acknowledges it
        // only from a later session that sees the reward applied.
        if (player == null || player.func_184102_h() == null)
            return;
        HourlySageBossRewardOutbox outbox = ensureRewardOutbox(player.func_184102_h());
        if (outbox == null)
            return;
        UUID session = currentConnectionSession(player);
        for (HourlySageBossRewardOutbox.PendingReward reward : outbox.pendingFor(player.func_110124_au())) {
            String receipt = reward.getReceiptKey();
            String markerSession = rewardMarker(player, receipt);
            try {
                // Example: granted in session A, marker becomes A; at the next login with session
                // B the mismatch and an applied reward acknowledge the row and remove the marker.
                if (!markerSession.isEmpty() && !session.toString().equals(markerSession)) {
                    // A previous connection marked the receipt. Acknowledge it only if the
                    // template reward is applied; otherwise clear the marker and grant again.
                    if (HourlySageBossRewardService.isApplied(player, reward.getTemplateId())) {
                        outbox.acknowledge(reward.getEncounterId(), reward.getPlayerId());
                        removeRewardMarker(player, receipt);
                        continue;
                    }
                    removeRewardMarker(player, receipt);
                    markerSession = "";
                }
                // A marker from this same session means the reward was already granted now and
                // awaits acknowledgement in a later session.
                if (!markerSession.isEmpty())
                    continue;
                if (!HourlySageBossRewardService.isApplied(player, reward.getTemplateId()))
                    HourlySageBossRewardService.grant(player, reward.getTemplateId());
                // The marker is only written when the grant actually shows as applied, so a failed
                // grant is tried again next pass.
                if (HourlySageBossRewardService.isApplied(player, reward.getTemplateId()))
                    setRewardMarker(player, receipt, session);
            } catch (IOException retryStorage) {
                // Storage errors close the outbox and stop this player's pass; remaining rewards
                // wait for a reopened outbox.
                invalidateRewardOutbox(outbox);
                return;
            } catch (RuntimeException retryLater) {
                // The outbox row stays pending and is retried on a later pass.
            }
        }
    }

    private static UUID currentConnectionSession(ServerPlayerEntity player) {
        // Creates a session when none is recorded so marker comparisons always have a value.
        UUID session = CONNECTION_SESSIONS.get(player.func_110124_au());
        if (session == null) {
            session = UUID.randomUUID();
            CONNECTION_SESSIONS.put(player.func_110124_au(), session);
        }
        return session;
    }

    private static void invalidateRewardOutbox(HourlySageBossRewardOutbox failed) {
        // The cache is cleared only if it still holds the failed instance, so a newer outbox is
        // left alone.
        if (failed != null) {
            failed.close();
        }
        if (rewardOutbox == failed)
            rewardOutbox = null;
    }

    private static String rewardMarker(ServerPlayerEntity player, String receipt) {
        // An empty string means no marker, either because the compound or the receipt entry is
        // absent.
        CompoundNBT persistent = player.getPersistentData();
        if (!persistent.func_150297_b(REWARD_MARKERS_KEY, TAG_COMPOUND))
            return "";
        CompoundNBT markers = persistent.func_74775_l(REWARD_MARKERS_KEY);
        return markers.func_150297_b(receipt, TAG_STRING) ? markers.func_74779_i(receipt) : "";
    }

    private static void setRewardMarker(ServerPlayerEntity player, String receipt, UUID session) {
        CompoundNBT persistent = player.getPersistentData();
        // Creates the compound when absent and writes it back so the marker is stored in player
        // data.
        CompoundNBT markers = persistent.func_150297_b(REWARD_MARKERS_KEY, TAG_COMPOUND)
                ? persistent.func_74775_l(REWARD_MARKERS_KEY) : new CompoundNBT();
        markers.func_74778_a(receipt, session.toString());
        persistent.func_218657_a(REWARD_MARKERS_KEY, markers);
    }

    private static void removeRewardMarker(ServerPlayerEntity player, String receipt) {
        // Does nothing when the compound is absent; otherwise removes the receipt and writes the
        // compound back.
        CompoundNBT persistent = player.getPersistentData();
        if (!persistent.func_150297_b(REWARD_MARKERS_KEY, TAG_COMPOUND))
            return;
        CompoundNBT markers = persistent.func_74775_l(REWARD_MARKERS_KEY);
        markers.func_82580_o(receipt);
        persistent.func_218657_a(REWARD_MARKERS_KEY, markers);
    }

    private static long damageUnits(double damage) {
        // Converts damage to thousandths, rounding, with a floor of 1 for any positive amount:
        // 12.3456 gives 12346 and 0.0004 gives 1; non-finite or non-positive gives 0.
        if (!Double.isFinite(damage) || damage <= 0.0D)
            return 0L;
        // The product is capped at Long.MAX_VALUE before rounding so very large damage cannot
        // overflow.
        double scaled = Math.min((double) Long.MAX_VALUE, damage * 1000.0D);
        return Math.max(1L, Math.round(scaled));
    }

    private static String coordinates(BlockPos position) {
        // Formats as "x, y, z", for example "4972, 130, 3759" for the fixed anchor.
        return position.func_177958_n() + ", " + position.func_177956_o() + ", " + position.func_177952_p();
    }

    private static void announce(ServerWorld world, String message) {
        // Sends the same message to every online player on the server, whatever dimension they are
        // in.
        StringTextComponent component = new StringTextComponent(message);
        for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
            player.func_145747_a(component, SYSTEM_MESSAGE_UUID);
        }
    }
}
