/*
 * Gives a server player one mod item picked at random from a fixed list of fourteen weapons, paid
 * for with a legendary weapon roll credit from ShinobiDnaService. roll() rejects players still in
 * the tutorial, picks and checks the reward, spends the credit, hands over the item and reports
 * the result. Every exit from roll() sends a message and then a menu snapshot with false.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

public final class LegendaryWeaponRollService {
    /**
     * Each entry pairs an item path in the "iceeramen" namespace with the name shown in the reward
     * message. All entries have equal odds.
     */
    private static final List<Reward> REWARDS = Collections.unmodifiableList(Arrays.asList(
            new Reward("samehada", "Samehada"),
            new Reward("kubikiribocho", "Kubikiribocho"),
            new Reward("hiramekarei", "Hiramekarei"),
            new Reward("kiba_blades", "Kiba Blades"),
            new Reward("nuibari", "Nuibari"),
            new Reward("shibuki", "Shibuki"),
            new Reward("kabutowari", "Kabutowari"),
            new Reward("kusanagi_sword", "Kusanagi Sword"),
            new Reward("gunbai_madara", "Madara Gunbai"),
            new Reward("gunbai", "Gunbai"),
            new Reward("lightning_blade", "Lightning Blade"),
            new Reward("chidori_blade", "Chidori Blade"),
            new Reward("shadow_sword", "Shadow Sword"),
            new Reward("drago_blade", "Drago Sword")));

    private LegendaryWeaponRollService() {}

    public static void roll(ServerPlayerEntity player) {
        ServerPlayerEntity owner = requirePlayer(player, "legendary weapon roll");
        // The tutorial check comes first, so a player in the tutorial spends no credit.
        if (ShinobiTutorialSystem.isActive(owner)) {
            ShinobiUnlockService.message(owner, "Finish the tutorial before rolling legendary weapons.");
            IceeMenuNetwork.sendSnapshot(owner, false);
            return;
        }

        // The reward is picked before the credit is consumed. An unregistered reward item
        // therefore throws from pickReward while the player still has the credit.
        Reward reward = pickReward(owner);
        if (!ShinobiDnaService.consumeLegendaryWeaponRollCredit(owner)) {
            ShinobiUnlockService.message(owner, "Legendary weapon reroll credit required.");
            IceeMenuNetwork.sendSnapshot(owner, false);
            return;
        }

        // A fresh stack is made for each roll and delivered through
        // ItemHandlerHelper.giveItemToPlayer.
        ItemStack stack = new ItemStack(reward.item());
        stack.func_190920_e(1);
        ItemHandlerHelper.giveItemToPlayer(owner, stack);
        ShinobiUnlockService.message(owner, "Legendary weapon received: " + reward.displayName + ".");
        IceeMenuNetwork.sendSnapshot(owner, false);
    }

    private static Reward pickReward(ServerPlayerEntity player) {
        if (REWARDS.isEmpty()) {
            throw new IllegalStateException("No legendary weapon rewards are registered.");
        }
        // Resolves every reward, not only the chosen one, so any unregistered entry makes every
        // roll throw. The pick uses nextInt(14) on the player's func_70681_au() source, giving an
        // index from 0 to 13.
        for (Reward reward : REWARDS) {
            reward.item();
        }
        return REWARDS.get(player.func_70681_au().nextInt(REWARDS.size()));
    }

    private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String source) {
        if (player == null) {
            throw new IllegalArgumentException(source + " requires a server player.");
        }
        return player;
    }

    private static final class Reward {
        private final String itemPath;
        private final String displayName;

        private Reward(String itemPath, String displayName) {
            this.itemPath = itemPath;
            this.displayName = displayName;
        }

        /**
         * Looks the item up in the Forge item registry on each call. A null result or
         * Items.field_190931_a is rejected.
         */
        private Item item() {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", this.itemPath));
            if (item == null || item == Items.field_190931_a) {
                throw new IllegalStateException("Legendary weapon reward item is not registered: "
                        + itemPath + ".");
            }
            return item;
        }
    }
}
