/*
 * Decides, on a per-player check, whether to spawn a single-player boss near a player and which
 * kind, then pays quest or clan-path rewards when such a boss dies. tick passes a gate of world,
 * policy, config and player-state checks, a staggered interval check, and a cooldown and
 * active-boss check. It then tries an EMS boss, a quest or clan-path boss, a managed-profile boss
 * and finally a legendary guardian, stopping at the first that spawns. Persistent bosses go
 * through EnhancedClanBossSystem at random surface points in a ring around the player, while quest
 * and clan-path bosses spawn as mobile NPCs marked with a profile and encounter id. onLivingDeath
 * reads that profile back to route the reward and sets a receipt flag so a boss pays out at most
 * once.
 */
package net.mcreator.iceeramen.systems.singleplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.bosses.PersistentBossSiteRegistry;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.VirtualAssetKey;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.UchihaEmsProgression;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SinglePlayerBossService {
    /**
     * Durable-data key holding the earliest world time for the next boss attempt. A missing key
     * reads as 0, so a new player is not held back; it is written only after a successful spawn.
     */
    private static final String NEXT_BOSS_TICK_KEY = "singleplayer_next_boss_tick";
    /**
     * Fixed pool for spawnManagedProfile. Each eligible template becomes one equally weighted
     * choice, so the two-template dust site is twice as likely as a single-template site when all
     * qualify.
     */
    private static final List<ManagedProfile> MANAGED_PROFILES = Arrays.asList(
            new ManagedProfile("enhanced_clan", ShinobiNpcTemplateRegistry.enhancedClanBossIds()),
            new ManagedProfile("kg_dust", Arrays.asList("kg_world_boss_onoki", "kg_world_boss_mu")),
            new ManagedProfile("kg_lava", Collections.singletonList("kg_world_boss_roshi")),
            new ManagedProfile("kg_ice", Collections.singletonList("kg_world_boss_haku")),
            new ManagedProfile("kg_scorch", Collections.singletonList("kg_world_boss_pakura")),
            new ManagedProfile("kg_boil", Collections.singletonList("kg_world_boss_mei")));

    private SinglePlayerBossService() {
    }

    /**
     * Returns early on any null argument, a different dimension, a disabled policy or config, or a
     * failed player-state check, so no random draws happen in those cases.
     */
    public static void tick(ServerWorld world, ServerPlayerEntity player, SinglePlayerAdventureConfig.Values config) {
        if (world == null || player == null || config == null
                || world.func_234923_W_() != World.field_234918_g_
                || !LocalSinglePlayerPolicy.isEnabledFor(player)
                || !config.enabled.get()
                || !player.func_70089_S() || player.func_175149_v() || player.func_184812_l_()) {
            return;
        }
        // The interval must be positive, because floorMod throws ArithmeticException on a zero
        // divisor.
        int interval = config.bossCheckIntervalTicks.get();
        // Stagger the check per player so not every player is evaluated on the same tick.
        if (Math.floorMod(world.func_82737_E() + player.func_110124_au().hashCode(), interval) != 0L) {
            return;
        }
        CompoundNBT durable = ShinobiBuildSystem.getData(player);
        // Only one boss at a time. A cooldown not yet reached, a tracked mobile boss, an active
        // enhanced-clan encounter or a loaded boss all skip the attempt and leave the cooldown
        // unchanged.
        if (world.func_82737_E() < durable.func_74763_f(NEXT_BOSS_TICK_KEY)
                || SinglePlayerMobileBossTracker.hasActive(player)
                || EnhancedClanBossSystem.hasActiveSinglePlayerEncounterFor(world.func_73046_m(), player.func_110124_au())
                || SinglePlayerEncounterService.hasLoadedBossFor(world, player)) {
            return;
        }
        boolean spawned = false;
        // The player's own Random drives every roll below. Each later stage draws only after the
        // earlier stages fail to spawn.
        Random random = player.func_70681_au();
        if (config.progressionBossesEnabled.get()) {
            // The EMS boss needs eligibility and its own chance roll, and it goes to the fixed
            // "ems_uchiha" site with no template id.
            if (isEmsEligible(player)
                    && random.nextDouble() < config.emsBossSpawnChance.get()) {
                spawned = spawnPersistentAtMobileOrigin(
                        world, player, "ems_uchiha", null, random, config);
            }
            if (!spawned) {
                // A non-empty clan template takes priority over a random quest boss, and an empty
                // string falls back to chooseQuestBoss. An unknown id makes find return null,
                // which skips this stage.
                String clanTemplate = ClanMissionSystem.nextSinglePlayerBossTemplate(player);
                ShinobiNpcTemplate quest = clanTemplate.isEmpty()
                        ? chooseQuestBoss(player, random)
                        : ShinobiNpcTemplateRegistry.find(clanTemplate);
                // The chance roll happens only once a template exists. The profile prefix drives
                // onLivingDeath: "sasuke_fated_brothers_itachi" gives
                // "clan_path_iceeramen:sasuke_fated_brothers", while an unmapped clan template
                // gives a bare "clan_path_".
                if (quest != null && random.nextDouble() < config.questBossSpawnChance.get()) {
                    String profile = clanTemplate.isEmpty()
                            ? "quest_" + quest.getId()
                            : "clan_path_" + missionForClanTemplate(quest.getId());
                    spawned = spawnProfile(world, player, quest, profile);
                }
            }
            if (!spawned
                    && random.nextDouble() < config.managedBossSpawnChance.get()) {
                spawned = spawnManagedProfile(world, player, random, config);
            }
        }
        // Legendary guardians do not depend on the progression flag and are tried last.
        if (!spawned && config.legendaryBossesEnabled.get()
                && random.nextDouble() < config.legendaryBossSpawnChance.get()) {
            spawned = SinglePlayerLegendaryService.spawnGuardian(
                    world, player, config, random);
        }
        // The cooldown advances only on success. For example, at time 12000 with a 6000-tick
        // cooldown, the next attempt is allowed from 18000; a failed attempt is retried at the
        // next interval match.
        if (spawned) {
            durable.func_74772_a(NEXT_BOSS_TICK_KEY, world.func_82737_E()
                    + config.bossCooldownTicks.get());
        }
    }

    /**
     * Builds one flat list of (site, template) pairs whose template exists and whose tier minimum
     * level the player meets, then picks one uniformly. Returns false when nothing qualifies, for
     * example when every tier minimum is above the player's level.
     */
    private static boolean spawnManagedProfile(ServerWorld world,
            ServerPlayerEntity player, Random random,
            SinglePlayerAdventureConfig.Values config) {
        int level = ProgressionSystem.getLevel(player);
        List<ManagedChoice> choices = new ArrayList<ManagedChoice>();
        for (ManagedProfile profile : MANAGED_PROFILES) {
            for (String templateId : profile.templateIds) {
                ShinobiNpcTemplate template =
                        ShinobiNpcTemplateRegistry.find(templateId);
                if (template != null
                        && level >= template.getTier().getMinLevel()) {
                    choices.add(new ManagedChoice(profile.siteId, templateId));
                }
            }
        }
        if (choices.isEmpty()) {
            return false;
        }
        ManagedChoice choice =
                choices.get(random.nextInt(choices.size()));
        return spawnPersistentAtMobileOrigin(
                world, player, choice.siteId, choice.templateId, random,
                config);
    }

    /**
     * Tries up to 16 random points in a ring around the player, skipping columns the world's check
     * rejects, and returns at the first origin EnhancedClanBossSystem accepts. Returns false after
     * 16 failures.
     */
    private static boolean spawnPersistentAtMobileOrigin(ServerWorld world,
            ServerPlayerEntity player, String siteId,
            @Nullable String templateId, Random random,
            SinglePlayerAdventureConfig.Values config) {
        int minimum = config.ambientMinimumDistance.get();
        // Clamping the maximum to at least the minimum keeps the nextInt bound positive. With a
        // minimum of 32 and a configured maximum of 20, the radius is always 32.
        int maximum = Math.max(
                minimum, config.ambientMaximumDistance.get());
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = random.nextDouble()
                    * Math.PI * 2.0D;
            // With a minimum of 32 and a maximum of 64, nextInt(33) gives 0..32, so the radius is
            // 32..64 inclusive.
            int radius = minimum
                    + random.nextInt(maximum - minimum + 1);
            int x = player.func_233580_cy_().func_177958_n()
                    + (int) Math.round(Math.cos(angle) * radius);
            int z = player.func_233580_cy_().func_177952_p()
                    + (int) Math.round(Math.sin(angle) * radius);
            BlockPos column = new BlockPos(
                    x, player.func_233580_cy_().func_177956_o(), z);
            if (!world.func_175667_e(column)) {
                continue;
            }
            // The player's Y is used only for the column check; the spawn height comes from the
            // MOTION_BLOCKING_NO_LEAVES heightmap, so the origin sits on the surface.
            BlockPos origin = new BlockPos(x,
                    world.func_201676_a(
                            Heightmap.Type.MOTION_BLOCKING_NO_LEAVES,
                            x, z), z);
            if (EnhancedClanBossSystem
                    .trySpawnSinglePlayerEncounter(
                            player, siteId, templateId, origin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repeats the dimension, policy and config gates using the global config values rather than
     * the caller's. It then spawns a mobile boss at level max(tier minimum, player level) under a
     * fresh encounter id, accepting any position.
     */
    private static boolean spawnProfile(ServerWorld world, ServerPlayerEntity player,
            ShinobiNpcTemplate template, String profileId) {
        if (template == null) {
            return false;
        }
        SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
        if (world.func_234923_W_() != World.field_234918_g_
                || !LocalSinglePlayerPolicy.isEnabledFor(player)
                || !config.enabled.get()
                || !config.progressionBossesEnabled.get()
                || EnhancedClanBossSystem.hasActiveSinglePlayerEncounterFor(
                        world.func_73046_m(), player.func_110124_au())) {
            return false;
        }
        UUID encounterId = UUID.randomUUID();
        if (SinglePlayerMobileBossTracker.hasActive(player)) {
            return false;
        }
        // A single-element array lets the lambda set a flag that the finally block reads. The flag
        // is true once the tracker reports that it wrote a record for this encounter id.
        boolean[] recorded = {false};
        int minimum = config.ambientMinimumDistance.get();
        int maximum = Math.max(minimum, config.ambientMaximumDistance.get());
        ShinobiNpcEntity.CustomEntity spawned = null;
        try {
            spawned = ShinobiEncounterSpawner.spawnMobileNear(world, player, template,
                    Math.max(template.getTier().getMinLevel(), ProgressionSystem.getLevel(player)),
                    "singleplayer_boss_" + profileId, minimum, maximum, pos -> true,
                    npc -> {
                        SinglePlayerEncounterMarkers.markBoss(npc, profileId, encounterId);
                        npc.func_110163_bv();
                        recorded[0] |= SinglePlayerMobileBossTracker.recordBeforeAdmission(
                                player, npc, encounterId, false);
                    });
        } finally {
            // Drop the tracker record if the spawn failed after it was written.
            if (spawned == null && recorded[0]) {
                SinglePlayerMobileBossTracker.clearIfMatches(player, encounterId);
            }
        }
        return spawned != null;
    }

    @Nullable
    private static ShinobiNpcTemplate chooseQuestBoss(ServerPlayerEntity player, Random random) {
        int level = ProgressionSystem.getLevel(player);
        List<ShinobiNpcTemplate> candidates = new ArrayList<ShinobiNpcTemplate>();
        for (ShinobiNpcTemplate template : ShinobiNpcTemplateRegistry.all()) {
            String reward = template.getBossRewardUnlock();
            if (template.isBoss()
                    && reward != null
                    && !reward.isEmpty()
                    && !PersistentBossSiteRegistry.isReservedTemplate(template.getId())
                    && level >= template.getTier().getMinLevel()
                    && !ShinobiUnlockService.hasUnlock(player, reward)) {
                candidates.add(template);
            }
        }
        return candidates.isEmpty() ? null
                : candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * Requires a supported Mangekyo, the susanoo_stage_3 node, no EMS yet, and no Mangekyo eye
     * drop held, so a player already carrying a drop is not offered the boss again.
     */
    private static boolean isEmsEligible(ServerPlayerEntity player) {
        return player != null
                && UchihaEmsProgression.ownsSupportedMangekyo(player)
                && JutsuTreeSystem.isRequirementNodeUnlocked(
                        player, "susanoo_stage_3")
                && !UchihaEmsProgression.ownsEms(player)
                && BossDropEconomyService.getAvailableAssetQuantity(
                        player, VirtualAssetKey.mangekyoSharinganEyeDrop()) <= 0L;
    }

    /**
     * Registered at LOWEST priority, so it runs after handlers of higher priority. Only marked
     * bosses that are neither legendary nor persistent are handled here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null
                || !(event.getEntityLiving()
                instanceof ShinobiNpcEntity.CustomEntity)
                || !(event.getEntityLiving().field_70170_p
                instanceof ServerWorld)) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)
                event.getEntityLiving();
        if (!SinglePlayerEncounterMarkers.isBoss(npc)
                || SinglePlayerEncounterMarkers.isLegendary(npc)
                || SinglePlayerEncounterMarkers.isPersistentBoss(npc)) {
            return;
        }
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
        if (world.func_234923_W_() != World.field_234918_g_
                || !LocalSinglePlayerPolicy.isEnabledFor(world)
                || !config.enabled.get()
                || !config.progressionBossesEnabled.get()) {
            return;
        }
        // belongsTo rejects kills credited to a player other than the one the boss was marked for.
        ServerPlayerEntity player = resolveResponsiblePlayer(event.getSource(), world);
        if (!SinglePlayerEncounterMarkers.belongsTo(npc, player)) {
            return;
        }
        CompoundNBT data = npc.getPersistentData();
        // The receipt flag on the NPC makes the payout happen at most once. It is set only when
        // the handler reports the kill as handled.
        if (data.func_74767_n("iceeramen_singleplayer_boss_reward_receipt")) {
            return;
        }
        String profile = SinglePlayerEncounterMarkers.bossProfile(npc);
        boolean handled = false;
        if (profile.startsWith("quest_")) {
            handled = grantQuestReward(player, npc);
        } else if (profile.startsWith("clan_path_")) {
            handled = ClanMissionSystem.completeSinglePlayerBossKill(player, npc);
        }
        if (handled) {
            data.func_74757_a("iceeramen_singleplayer_boss_reward_receipt", true);
        }
    }

    /**
     * Returns true even when the template or reward is missing or the unlock was already owned, so
     * the receipt is still written. The message and menu snapshot go out only when the unlock
     * actually changed.
     */
    private static boolean grantQuestReward(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc) {
        ShinobiNpcTemplate template = npc.getTemplate();
        String reward = template == null ? "" : template.getBossRewardUnlock();
        if (reward.isEmpty()) {
            return true;
        }
        boolean changed = ShinobiUnlockService.grantUnlock(player, reward);
        if (changed) {
            ShinobiUnlockService.message(
                    player, "Boss progression unlocked: " + template.getDisplayName() + ".");
            IceeMenuNetwork.sendSnapshot(player, false);
        }
        return true;
    }

    /**
     * Maps the known clan-path boss templates to mission ids for the profile name; any other id
     * gives an empty string.
     */
    private static String missionForClanTemplate(String templateId) {
        if ("sasuke_chidori_training_kakashi".equals(templateId)) {
            return "iceeramen:sasuke_chidori_training";
        }
        if ("sasuke_surpassing_serpent_orochimaru".equals(templateId)) {
            return "iceeramen:sasuke_surpassing_the_serpent";
        }
        if ("sasuke_severing_bonds_naruto".equals(templateId)) {
            return "iceeramen:sasuke_severing_bonds";
        }
        if ("sasuke_hunt_itachi_serious".equals(templateId)) {
            return "iceeramen:sasuke_hunt_for_itachi";
        }
        if ("sasuke_fated_brothers_itachi".equals(templateId)) {
            return "iceeramen:sasuke_fated_brothers";
        }
        if ("itachi_anbu_blade_leader".equals(templateId)) {
            return "iceeramen:itachi_shackling_stakes_mission";
        }
        if ("itachi_night_uchiha_mangekyo_sasuke".equals(templateId)) {
            return "iceeramen:itachi_night_of_tragedy";
        }
        return "";
    }

    @Nullable
    private static ServerPlayerEntity resolveResponsiblePlayer(DamageSource source, ServerWorld world) {
        if (source == null || world == null) {
            return null;
        }
        ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), world);
        return player != null ? player : ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
    }

    /**
     * A site id paired with the template ids that may appear at it.
     */
    private static final class ManagedProfile {
        private final String siteId;
        private final List<String> templateIds;

        private ManagedProfile(String siteId, List<String> templateIds) {
            this.siteId = siteId;
            this.templateIds = templateIds;
        }
    }

    /**
     * One uniformly weighted entry in the managed pick list.
     */
    private static final class ManagedChoice {
        private final String siteId;
        private final String templateId;

        private ManagedChoice(String siteId, String templateId) {
            this.siteId = siteId;
            this.templateId = templateId;
        }
    }
}
