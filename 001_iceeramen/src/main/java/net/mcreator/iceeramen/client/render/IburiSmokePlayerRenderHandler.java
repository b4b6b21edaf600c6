/*
 * Cancels the player render at highest priority when a smoke-form entity is found near that player
 * whose owner id matches the player's func_145782_y value and which is not dissolving. The smoke
 * body is then drawn in the player's place.
 */
package net.mcreator.iceeramen.client.render;

import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.IburiJutsuEntities;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "iceeramen")
public final class IburiSmokePlayerRenderHandler {
    private IburiSmokePlayerRenderHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        PlayerEntity player = event.getPlayer();
        // Returns early and lets the normal render go ahead when there is no player, or when
        // field_70170_p, which the entity query below runs on, is null.
        if (player == null || player.field_70170_p == null) {
            return;
        }

        // Hide the player while their smoke body is present nearby
        List<IburiJutsuEntities.IburiSmokeFormEntity> bodies = player.field_70170_p.func_175647_a(
                IburiJutsuEntities.IburiSmokeFormEntity.class,
                player.func_174813_aQ().func_186662_g(1.8D),
                smoke -> smoke.getOwnerEntityId() == player.func_145782_y() && !smoke.isDissolving()
        );
        // A single match is enough to cancel. A body that has started dissolving fails the filter,
        // so the player shows again.
        if (!bodies.isEmpty()) {
            event.setCanceled(true);
        }
    }
}
