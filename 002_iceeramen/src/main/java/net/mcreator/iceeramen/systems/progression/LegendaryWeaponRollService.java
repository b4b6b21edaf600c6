/*
 * Grants a server player one random legendary weapon in exchange for a roll credit. `roll` first
 * refuses players still in the tutorial, then picks a reward, spends the credit, hands over a
 * single-item stack through `RewardStash` and reports the result. Every exit, success or refusal,
 * ends by sending the player a menu snapshot. Each reward resolves its item from the Forge item
 * registry under the `iceeramen` namespace and throws if it is absent.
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
import net.minecraftforge.registries.ForgeRegistries;

public final class LegendaryWeaponRollService {
    /**
     * Fixed, read-only reward pool; every entry is equally likely. Each entry holds a registry
     * path and the name shown in the chat message.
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

    private LegendaryWeaponRollService() {
    }

    public static void roll(ServerPlayerEntity player) {
        // A null player fails fast with an `IllegalArgumentException` before any message or
        // snapshot is attempted.
        ServerPlayerEntity owner = requirePlayer(player, "legendary weapon roll");
        if (ShinobiTutorialSystem.isActive(owner)) {
            ShinobiUnlockService.message(owner, "Finish the tutorial before rolling legendary weapons.");
            IceeMenuNetwork.sendSnapshot(owner, false, "legendary weapon roll");
            return;
        }

        // Picking happens before the credit is consumed, so an unregistered reward item throws
        // here and no credit is lost.
        Reward reward = pickReward(owner);
        // The consume call both checks and spends. When it returns false, the player gets nothing
        // and keeps the roll.
        if (!ShinobiDnaService.consumeLegendaryWeaponRollCredit(owner)) {
            ShinobiUnlockService.message(owner, "Legendary weapon reroll credit required.");
            IceeMenuNetwork.sendSnapshot(owner, false, "legendary weapon roll");
            return;
        }
        ItemStack stack = new ItemStack(reward.item());
        stack.func_190920_e(1);
        RewardStash.give(owner, stack);
        ShinobiUnlockService.message(owner, "Legendary weapon received: " + reward.displayName + ".");
        IceeMenuNetwork.sendSnapshot(owner, false, "legendary weapon roll");
    }

    /**
     * Resolves every reward item, not only the chosen one, so a single missing registration fails
     * every roll. The index is then uniform over the pool using the player's random source; with
     * 14 rewards, `nextInt(14)` yields 0 to 13.
     */
    private static Reward pickReward(ServerPlayerEntity player) {
        if (REWARDS.isEmpty()) {
            throw new IllegalStateException("No legendary weapon rewards are registered.");
        }
        for (Reward reward : REWARDS) {
            reward.item();
        }
        return REWARDS.get(player.func_70681_au().nextInt(REWARDS.size()));
    }

    /**
     * Guard shared by entry points. The source text names the operation in the exception message.
     */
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
         * Looks up `iceeramen:<itemPath>`. Both null and the registry's empty item count as
         * missing, so a bad path surfaces as an `IllegalStateException` instead of an empty
         * reward.
         */
        private Item item() {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", itemPath));
            if (item == null || item == Items.field_190931_a) {
                throw new IllegalStateException("Legendary weapon reward item is not registered: " + itemPath + ".");
            }
            return item;
        }
    }
}
