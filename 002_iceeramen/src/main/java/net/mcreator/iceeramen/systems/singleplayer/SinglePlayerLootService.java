/*
 * Adds a material drop and a clan reroll credit roll when a marked, non-boss single-player shinobi
 * NPC is killed by the player it belongs to. Each reward has its own receipt flag in the entity's
 * persistent data. Each flag is set before its roll, so a repeated drops event for the same entity
 * cannot roll that reward again. Every random value comes from the owner's random source, and the
 * two rewards are decided independently.
 */
package net.mcreator.iceeramen.systems.singleplayer;

import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SinglePlayerLootService {
    /**
     * Gives a 2% chance, about one kill in fifty.
     */
    private static final double CLAN_REROLL_CHANCE = 0.02;

    private SinglePlayerLootService() {
    }

    /**
     * Runs at the lowest priority, after drop handlers with higher priority.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (event == null || !(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
                || !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
            return;
        }
        ShinobiNpcEntity.CustomEntity entity = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        ServerWorld level = (ServerWorld) entity.field_70170_p;
        SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
        // The handler continues only if at least one reward type is enabled, the entity carries a
        // single-player marker and it is not marked as a persistent boss.
        if (level.func_234923_W_() != net.minecraft.world.World.field_234918_g_
                || !LocalSinglePlayerPolicy.isEnabledFor(level)
                || !config.enabled.get()
                || !(config.materialDropsEnabled.get() || config.clanRerollDropsEnabled.get())
                || !SinglePlayerEncounterMarkers.isMarked(entity)
                || SinglePlayerEncounterMarkers.isPersistentBoss(entity)) {
            return;
        }
        ServerPlayerEntity owner = SinglePlayerLootService.resolveResponsiblePlayer(event.getSource(), level);
        if (!SinglePlayerEncounterMarkers.belongsTo(entity, owner)) {
            return;
        }
        CompoundNBT data = entity.getPersistentData();
        // The receipt is written even when the chance roll then fails, so each entity gets one
        // material attempt at most.
        if (config.materialDropsEnabled.get()
                && !data.func_74767_n("iceeramen_singleplayer_material_receipt")) {
            data.func_74757_a("iceeramen_singleplayer_material_receipt", true);
            // Example: with a materialDropChance of 0.25, a draw of 0.3 gives no material.
            if (owner.func_70681_au().nextDouble() < config.materialDropChance.get()) {
                SinglePlayerLootCatalog.Entry selected = SinglePlayerLootCatalog.choose(owner.func_70681_au());
                Item item = ForgeRegistries.ITEMS.getValue(selected.getItemId());
                // An unregistered id, or one that resolves to Items.field_190931_a, drops nothing,
                // and its receipt stays set.
                if (item != null && item != Items.field_190931_a) {
                    // This is a third draw from the same random source, so the count is
                    // independent of which material was picked.
                    int count = SinglePlayerLootCatalog.countForRoll(owner.func_70681_au().nextDouble());
                    event.getDrops().add(new ItemEntity((World)level, entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_(), new ItemStack(item, count)));
                }
            }
        }
        // The clan roll has its own receipt and runs whether or not a material dropped.
        if (config.clanRerollDropsEnabled.get()
                && !data.func_74767_n("iceeramen_singleplayer_clan_roll_receipt")) {
            data.func_74757_a("iceeramen_singleplayer_clan_roll_receipt", true);
            if (owner.func_70681_au().nextDouble() < CLAN_REROLL_CHANCE) {
                SinglePlayerClanRerollAutoOpenService.grantDropCredits(owner, 1);
                IceeMenuNetwork.sendDropNotification(owner, "Clan Reroll Credit", "Single-player shinobi", "Rare Drop", -3178241, 1);
                // After a granted credit, the owner gets a drop notification and a fresh snapshot.
                IceeMenuNetwork.sendSnapshot(owner, false);
            }
        }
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
        if (player != null) {
            return player;
        }
        return ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), level);
    }
}
