/*
 * A single render hook decides visibility from two checks, the pin policy first and the smoke-form
 * search second. hasSmokeBody is public so the same search can be reused elsewhere.
 */
package net.mcreator.iceeramen.client.render;

import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPlayerRenderPolicy;
import net.mcreator.iceeramen.systems.jutsu.IburiJutsuEntities;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides a player's model while one of their Iburi smoke forms is nearby, unless the player is pinned by Tsukuyomi.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class IburiSmokePlayerRenderHandler {
    private IburiSmokePlayerRenderHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        PlayerEntity player = event.getPlayer();
        // Players without a world are left to render normally.
        if (player == null || player.field_70170_p == null) {
            return;
        }
        if (!TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(player) && hasSmokeBody(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Searches the player's bounding box grown by 1.8 on every side, so a 0.6-wide box becomes 4.2
     * wide. Only smoke forms owned by the player's entity id that are not dissolving count. A null
     * player or world gives false.
     */
    public static boolean hasSmokeBody(PlayerEntity player) {
        return player != null && player.field_70170_p != null && !player.field_70170_p.func_175647_a(
                IburiJutsuEntities.IburiSmokeFormEntity.class, player.func_174813_aQ().func_186662_g(1.8D),
                smoke -> smoke.getOwnerEntityId() == player.func_145782_y() && !smoke.isDissolving()).isEmpty();
    }
}
