/*
 * Reacts to two events for story-outfit pieces. A change in the head, chest or legs slot of a
 * server player that adds, removes or swaps a story piece, or changes whether it is torn,
 * recomputes derived stats and asks for an immediate menu refresh, so the worn-piece values from
 * StoryOutfitBonuses apply at once. Heals are scaled up while a full set with the HEALING bonus is
 * worn.
 */
package net.mcreator.iceeramen.systems.items;

import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Event hooks for the story-outfit loop, gated on {@link StoryOutfitArmorItem} pieces.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class StoryOutfitEvents {
    private StoryOutfitEvents() {
    }

    /** Armor-slot swaps involving story pieces reapply derived player stats and refresh the menu snapshot. */
    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Other entities and the client side are skipped; the stat recompute and the refresh both
        // take a ServerPlayerEntity.
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)) {
            return;
        }
        EquipmentSlotType slot = event.getSlot();
        // Feet and hand changes are ignored, since story pieces only fill these three slots.
        if (slot != EquipmentSlotType.HEAD && slot != EquipmentSlotType.CHEST && slot != EquipmentSlotType.LEGS) {
            return;
        }
        ItemStack from = event.getFrom();
        ItemStack to = event.getTo();
        boolean fromStory = from.func_77973_b() instanceof StoryOutfitArmorItem;
        boolean toStory = to.func_77973_b() instanceof StoryOutfitArmorItem;
        if (!fromStory && !toStory) {
            return;
        }
        // The same item in the same torn state changes nothing the bonuses read, for example
        // damage rising from 10 to 11, so it is skipped; crossing into torn still goes through
        // because isTorn differs.
        if (fromStory && toStory && from.func_77973_b() == to.func_77973_b()
                && StoryOutfitArmorItem.isTorn(from) == StoryOutfitArmorItem.isTorn(to)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        // Stats are reapplied first, then the refresh is requested with a tag naming its cause.
        ShinobiBuildSystem.applyDerivedStats(player);
        IceeMenuSnapshotScheduler.requestImmediateRefresh(player, "story_outfit_equipment");
    }

    /** Boosts server-side healing while a full set with the HEALING bonus is worn. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHeal(LivingHealEvent event) {
        // Zero or negative amounts are left alone. LOW priority lets handlers at higher priorities
        // change the amount first, so the bonus multiplies their result.
        if (event.getAmount() <= 0.0F || event.getEntityLiving().field_70170_p.field_72995_K) {
            return;
        }
        if (StoryOutfitBonuses.hasSetBonus(event.getEntityLiving(), StoryOutfitSets.SetBonus.HEALING)) {
            // Example: with a bonus amount of 0.25, a heal of 4 becomes 5.
            event.setAmount((float) (event.getAmount() * (1.0 + StoryOutfitSets.SetBonus.HEALING.amount())));
        }
    }
}
