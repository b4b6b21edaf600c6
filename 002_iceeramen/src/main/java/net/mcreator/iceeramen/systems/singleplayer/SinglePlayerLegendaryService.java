/*
 * Spawns a guardian NPC that carries one of the listed legendary swords near a single player, and
 * decides that sword's reward when the guardian dies. spawnGuardian keeps the PROFILES whose
 * template exists, whose tier minimum level the player meets and whose sword is registered, then
 * picks one at random. It tags the spawned entity with the sword id and a fresh encounter UUID,
 * and onLivingDrops reads those tags back when the entity dies. On death, any canonical sword is
 * removed from the drops, a one-time receipt is written into the entity's persistent data, and a
 * deterministic roll keyed by encounter and sword decides whether a fresh sword is dropped.
 */
package net.mcreator.iceeramen.systems.singleplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponProgression;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SinglePlayerLegendaryService {
    /**
     * Pairs an item path in the iceeramen namespace with an NPC template id. The list has no
     * weights, so every eligible profile is equally likely. isCanonicalSword also uses it to
     * decide which drops are stripped.
     */
    private static final List<GuardianProfile> PROFILES = Arrays.asList(
            profile("samehada", "kisame_boss"),
            profile("kubikiribocho", "tazuna_bridge_zabuza"),
            profile("hiramekarei", "tazuna_bridge_haku"),
            profile("kiba_blades", "sasuke_boss"),
            profile("nuibari", "pain_boss"),
            profile("shibuki", "deidara_boss"),
            profile("kabutowari", "hidan_boss"));

    private SinglePlayerLegendaryService() {
    }

    /**
     * Returns true only when an entity was actually spawned. It returns false on any null
     * argument, a different world key, a disabled policy or config, an encounter already active,
     * no eligible profile, or a failed spawn.
     */
    public static boolean spawnGuardian(ServerWorld level, ServerPlayerEntity player, SinglePlayerAdventureConfig.Values config, Random random) {
        if (level == null || player == null || config == null || random == null
                || level.func_234923_W_() != net.minecraft.world.World.field_234918_g_
                || !LocalSinglePlayerPolicy.isEnabledFor(player)
                || !config.enabled.get()
                || !config.legendaryBossesEnabled.get()
                || EnhancedClanBossSystem.hasActiveSinglePlayerEncounterFor(level.func_73046_m(), player.func_110124_au())) {
            return false;
        }
        int playerLevel = ProgressionSystem.getLevel(player);
        List<GuardianProfile> eligible = new ArrayList<GuardianProfile>();
        for (GuardianProfile profile : PROFILES) {
            ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(profile.templateId);
            // A profile is dropped when its template is missing or its sword id is not registered.
            // For example, a player at level 12 with a template minimum of 20 is excluded.
            if (template != null && playerLevel >= template.getTier().getMinLevel() && resolveSword(profile.swordId) != Items.field_190931_a) {
                eligible.add(profile);
            }
        }
        if (eligible.isEmpty()) {
            return false;
        }
        // Picks uniformly among the eligible profiles. With three eligible profiles, nextInt(3)
        // chooses index 0, 1 or 2.
        GuardianProfile profile = eligible.get(random.nextInt(eligible.size()));
        // This second lookup cannot return null, because the profile only became eligible after
        // the same lookup succeeded.
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(profile.templateId);
        Item sword = SinglePlayerLegendaryService.resolveSword(profile.swordId);
        // The id is created before spawning so the marker, the tracker record and the later drop
        // roll all share it.
        UUID encounterId = UUID.randomUUID();
        // This check comes after the random pick, so a call that returns here has still consumed
        // one value from random.
        if (SinglePlayerMobileBossTracker.hasActive(player)) {
            return false;
        }
        // A one-element array lets the spawn callback report back whether the tracker accepted the
        // record.
        boolean[] recorded = new boolean[1];
        ShinobiNpcEntity.CustomEntity entity = null;
        int minimumDistance = config.ambientMinimumDistance.get();
        // Keeps the maximum from falling below the minimum: with a minimum of 24 and a configured
        // maximum of 16, both bounds become 24.
        int maximumDistance = Math.max(minimumDistance, config.ambientMaximumDistance.get());
        try {
            // The spawn level is never below the template's tier minimum, even for a player who is
            // still under it.
            entity = ShinobiEncounterSpawner.spawnMobileNear(level, player, template, Math.max(playerLevel, template.getTier().getMinLevel()),
                    "singleplayer_legendary_" + profile.swordId, minimumDistance, maximumDistance, ignored -> true, spawned -> {
                SinglePlayerEncounterMarkers.markLegendary(spawned, profile.swordId, encounterId);
                // The held sword is built the same way as the death reward, and its main-hand drop
                // chance is set to 0.0F.
                spawned.func_184201_a(EquipmentSlotType.MAINHAND, canonicalSwordStack(sword));
                spawned.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
                spawned.func_110163_bv();
                recorded[0] |= SinglePlayerMobileBossTracker.recordBeforeAdmission(player, spawned, encounterId, true);
            });
        } finally {
            // If the tracker recorded this encounter but the spawn then returned null or threw,
            // the record for this encounterId is removed again.
            if (entity == null && recorded[0]) {
                SinglePlayerMobileBossTracker.clearIfMatches(player, encounterId);
            }
        }
        return entity != null;
    }

    /**
     * Runs at the lowest priority, so drops added by higher-priority handlers are already in the
     * list when canonical swords are stripped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (event == null || !(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
                || !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
            return;
        }
        ShinobiNpcEntity.CustomEntity entity = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        if (!SinglePlayerEncounterMarkers.isLegendary(entity)) {
            return;
        }
        ServerWorld level = (ServerWorld) entity.field_70170_p;
        SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
        // The world and config checks are repeated at death, because settings may have changed
        // since the spawn.
        if (level.func_234923_W_() != net.minecraft.world.World.field_234918_g_
                || !LocalSinglePlayerPolicy.isEnabledFor(level)
                || !config.enabled.get()
                || !config.legendaryBossesEnabled.get()) {
            return;
        }
        ServerPlayerEntity player = SinglePlayerLegendaryService.resolveResponsiblePlayer(event.getSource(), level);
        // Only a kill credited to the player the guardian belongs to goes past this point.
        if (!SinglePlayerEncounterMarkers.belongsTo(entity, player)) {
            return;
        }
        // Every canonical sword is stripped before the receipt check, so later drop events for the
        // same entity are stripped too, even when no reward follows.
        event.getDrops().removeIf(drop -> drop != null && SinglePlayerLegendaryService.isCanonicalSword(drop.func_92059_d().func_77973_b()));
        CompoundNBT data = entity.getPersistentData();
        if (data.func_74767_n("iceeramen_singleplayer_legendary_reward_receipt")) {
            return;
        }
        // The receipt is written before the roll, so a losing roll is just as final as a winning
        // one.
        data.func_74757_a("iceeramen_singleplayer_legendary_reward_receipt", true);
        UUID encounterId = SinglePlayerEncounterMarkers.encounterId(entity);
        String swordId = SinglePlayerEncounterMarkers.legendarySword(entity);
        // A missing encounter id or an empty sword tag ends the reward with no roll.
        if (encounterId == null || swordId.isEmpty() || !SinglePlayerLegendaryService.wins(encounterId, swordId, config.legendarySwordDropChance.get())) {
            return;
        }
        Item sword = SinglePlayerLegendaryService.resolveSword(swordId);
        if (sword == Items.field_190931_a) {
            return;
        }
        ItemStack reward = SinglePlayerLegendaryService.canonicalSwordStack(sword);
        event.getDrops().add(new ItemEntity((World)level, entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_(), reward));
        IceeMenuNetwork.sendDropNotification(player, reward.func_200301_q().getString(), entity.getNpcDisplayName(), "Legendary Sword", -19154, 1);
    }

    // Deterministic roll seeded from the encounter id and the sword id.
    private static boolean wins(UUID encounterId, String swordId, double chance) {
        // The two halves of the UUID are mixed with the sword's hash, so the same encounter and
        // sword always give the same result. A chance of 0.0 never wins and 1.0 always wins,
        // because nextDouble lies in [0, 1).
        long seed = encounterId.getMostSignificantBits() ^ Long.rotateLeft(encounterId.getLeastSignificantBits(), 23)
                ^ (long)swordId.hashCode() * -7046029254386353131L;
        return new Random(seed).nextDouble() < chance;
    }

    /**
     * Returns true only for an item in the iceeramen namespace whose path matches a profile sword
     * id. A null item, or one with no registry name, returns false.
     */
    private static boolean isCanonicalSword(Item item) {
        ResourceLocation id = item == null ? null : item.getRegistryName();
        if (id == null || !"iceeramen".equals(id.func_110624_b())) {
            return false;
        }
        for (GuardianProfile profile : PROFILES) {
            if (profile.swordId.equals(id.func_110623_a())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unregistered id gives Items.field_190931_a, which callers compare against instead of
     * checking for null.
     */
    private static Item resolveSword(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", id));
        return item == null ? Items.field_190931_a : item;
    }

    /**
     * Passes the new stack through LegendaryWeaponProgression.migrateStack, so the held sword and
     * the dropped reward are prepared the same way.
     */
    private static ItemStack canonicalSwordStack(Item sword) {
        ItemStack stack = new ItemStack(sword);
        LegendaryWeaponProgression.migrateStack(stack);
        return stack;
    }

    /**
     * Tries the entity from func_76346_g first, then the one from func_76364_f. It returns null
     * when the source or the level is null.
     */
    private static ServerPlayerEntity resolveResponsiblePlayer(DamageSource source, ServerWorld level) {
        if (source == null || level == null) {
            return null;
        }
        ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), level);
        return player != null ? player : ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), level);
    }

    private static GuardianProfile profile(String sword, String template) {
        return new GuardianProfile(sword, template);
    }

    private static final class GuardianProfile {
        private final String swordId;
        private final String templateId;

        private GuardianProfile(String swordId, String templateId) {
            this.swordId = swordId;
            this.templateId = templateId;
        }
    }
}
