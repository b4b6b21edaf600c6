/*
 * Moves each rendered player model by the Chidori dash offset plus the visual step offset. It
 * pushes and translates the matrix stack in the pre-render event and pops it in the post-render
 * event. Pre runs at lowest priority and skips cancelled events, suppressed smoothing and pinned
 * Tsukuyomi players; Post runs at highest priority.
 */
package net.mcreator.iceeramen.client.movement;

import java.util.HashSet;
import java.util.Set;

import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPlayerRenderPolicy;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public class ShinobiSmoothPlayerRenderHandler {

    // Entity ids whose matrix stack was pushed in Pre and must be popped in Post
    private final Set<Integer> translatedPlayers = new HashSet<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        if (event.isCanceled() || ShinobiSmoothMovementClientHandler.isRenderSmoothingSuppressed()) {
            return;
        }

        PlayerEntity player = event.getPlayer();
        if (TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(player)) {
            return;
        }

        // While dash smoothing is active the step offset is forced to 0, so the two offsets never
        // add together.
        boolean chidoriSmoothing = ChidoriDashClientState.isSmoothingLocalPlayer(player);

        Vector3d dashOffset =
            ChidoriDashClientState.getLocalPlayerRenderOffset(
                player,
                event.getPartialRenderTick()
            );

        double stepOffset =
            chidoriSmoothing
                ? 0.0D
                : ShinobiSmoothMovementClientHandler.getVisualStepYOffset(
                    player,
                    event.getPartialRenderTick()
                );

        // When both offsets are negligible, nothing is pushed and the id is not recorded, so Post
        // will not pop.
        if (dashOffset.func_189985_c() < 0.00000001D && Math.abs(stepOffset) < 0.0001D) {
            return;
        }

        event.getMatrixStack().func_227860_a_();
        event.getMatrixStack().func_227861_a_(
            dashOffset.field_72450_a,
            dashOffset.field_72448_b + stepOffset,
            dashOffset.field_72449_c
        );
        translatedPlayers.add(player.func_145782_y());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        // remove returns true only for ids that Pre pushed, which keeps each pop paired with one
        // push.
        if (translatedPlayers.remove(event.getPlayer().func_145782_y())) {
            event.getMatrixStack().func_227865_b_();
        }
    }
}
