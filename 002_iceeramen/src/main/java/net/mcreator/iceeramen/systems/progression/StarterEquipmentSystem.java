/*
 * Gives a server player one-time starter items and, when single-player rules allow, two forge
 * blocks. Each grant is recorded as a boolean flag in the compound returned by
 * ShinobiBuildSystem.getData, so repeat calls never give the same item twice. Each grant reads its
 * flag, resolves the item, sets the flag and then gives the stack through ItemHandlerHelper.
 * ItemHandlerHelper puts the stack in the inventory, or drops it near the player when there is no
 * room. A null player throws at once. An item that is not registered throws before its flag is
 * set, so that grant is retried on a later call.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeContent;
import net.mcreator.iceeramen.systems.fishing.FishingRodTier;
import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeContent;
import net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy;
import net.mcreator.iceeramen.systems.weapons.StarterKatanaProgression;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

public final class StarterEquipmentSystem {
    /**
     * These keys are stored in the player's build data. Renaming one makes every existing player
     * look ungranted, and each of them gets that item again.
     */
    private static final String STARTER_ITACHI_KATANA_GRANTED = "starter_itachi_katana_granted";
    private static final String STARTER_FISHING_ROD_GRANTED = "starter_fishing_rod_granted";
    private static final String SINGLEPLAYER_ARMOR_FORGE_GRANTED =
            "singleplayer_armor_forge_granted";
    private static final String SINGLEPLAYER_JUTSU_FORGE_GRANTED =
            "singleplayer_jutsu_forge_granted";
    private static final ResourceLocation STARTER_ITACHI_KATANA =
            new ResourceLocation("iceeramen", "itachi_katana");

    private StarterEquipmentSystem() {}

    public static void grantStarterEquipment(ServerPlayerEntity player) {
        if (player == null)
            throw new IllegalArgumentException("Starter equipment grant requires a server player.");
        // This runs on every call, before any flag check, so katanas the player already owns are
        // migrated even when the starter katana was granted long ago.
        StarterKatanaProgression.migratePlayerOwnedKatanas(player);
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        if (!data.func_74767_n(STARTER_ITACHI_KATANA_GRANTED)) {
            // The item is resolved before the flag is written. If the lookup throws, nothing is
            // recorded as given.
            ItemStack katana = new ItemStack(getStarterItem(STARTER_ITACHI_KATANA));
            data.func_74757_a(STARTER_ITACHI_KATANA_GRANTED, true);
            ItemHandlerHelper.giveItemToPlayer(player, katana);
        }
        if (!data.func_74767_n(STARTER_FISHING_ROD_GRANTED)) {
            // The flag is set whether or not a rod is handed out. A player who already carries a
            // recognized rod at the first call never gets the vanilla rod later, even after losing
            // their own.
            data.func_74757_a(STARTER_FISHING_ROD_GRANTED, true);
            if (!hasRecognizedFishingRod(player))
                ItemHandlerHelper.giveItemToPlayer(player,
                        new ItemStack(Items.field_151112_aM));
        }
    }

    public static void grantSinglePlayerForges(ServerPlayerEntity player) {
        if (player == null)
            throw new IllegalArgumentException(
                    "Single-player forge grant requires a server player.");
        SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
        // Three switches must all be on: the local single-player policy for this player, the
        // adventure config, and its starter-forge option. Otherwise the method returns before
        // touching any flag, so a later call with all switches on still grants both forges.
        if (!LocalSinglePlayerPolicy.isEnabledFor(player) || !config.enabled.get()
                || !config.starterForgesEnabled.get()) {
            return;
        }
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        if (!data.func_74767_n(SINGLEPLAYER_ARMOR_FORGE_GRANTED)) {
            // A null item field throws here, before the flag is set, just as in the katana path.
            Item forge = requireRegisteredItem(ArmorForgeContent.ARMOR_FORGE_ITEM,
                    "iceeramen:armor_forge");
            data.func_74757_a(SINGLEPLAYER_ARMOR_FORGE_GRANTED, true);
            ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(forge));
        }
        if (!data.func_74767_n(SINGLEPLAYER_JUTSU_FORGE_GRANTED)) {
            Item forge = requireRegisteredItem(JutsuForgeContent.JUTSU_FORGE_ITEM,
                    "iceeramen:jutsu_forge");
            data.func_74757_a(SINGLEPLAYER_JUTSU_FORGE_GRANTED, true);
            ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(forge));
        }
    }


    /**
     * Only the main inventory list and the offhand list are searched. A recognized rod anywhere
     * else counts as absent.
     */
    static boolean hasRecognizedFishingRod(ServerPlayerEntity player) {
        for (ItemStack stack : player.field_71071_by.field_70462_a)
            if (FishingRodTier.isRecognizedRod(stack)) return true;
        for (ItemStack stack : player.field_71071_by.field_184439_c)
            if (FishingRodTier.isRecognizedRod(stack)) return true;
        return false;
    }

    /**
     * Used for the katana, which is the one starter item looked up by id. A null from the registry
     * becomes an IllegalStateException that names the id.
     */
    private static Item getStarterItem(ResourceLocation itemId) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null)
            throw new IllegalStateException("Missing starter equipment item " + itemId
                    + ".");
        return item;
    }

    private static Item requireRegisteredItem(Item item, String itemId) {
        if (item == null)
            throw new IllegalStateException("Missing registered starter item " + itemId
                    + ".");
        return item;
    }
}
