/*
 * Triggers the HUD's chakra-pill animation when the local player finishes using a brown or red
 * chakra pill. It does this by listening on the client event bus for item-use completion.
 */
package net.mcreator.iceeramen.client;

import net.mcreator.iceeramen.gui.shinobi.IceeHudAnimationState;
import net.mcreator.iceeramen.systems.items.ChakraPillItems;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Performs client-only presentation behavior for chakra pill consumption.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class ChakraPillClientEffects {

    private ChakraPillClientEffects() {

    }

    @SubscribeEvent
    public static void onItemUseFinished(final LivingEntityUseItemEvent.Finish event) {

        final Minecraft minecraft = Minecraft.func_71410_x();
        final LivingEntity user = event.getEntityLiving();
        // The Finish event can fire for any living entity, including the server-side copy of the
        // player in a single-player world. Only the exact local player instance passes, and
        // nothing passes before a player exists.
        if (minecraft.field_71439_g == null || user != minecraft.field_71439_g) {
            return;
        }

        final Item consumed = event.getItem().func_77973_b();
        // Matches by item identity against the two pill items, so other items, including other
        // pills, are ignored.
        if (consumed == ChakraPillItems.BROWN_CHAKRA_PILL
                || consumed == ChakraPillItems.RED_CHAKRA_PILL) {
            IceeHudAnimationState.handleChakraPillConsumed();
        }
    }
}
