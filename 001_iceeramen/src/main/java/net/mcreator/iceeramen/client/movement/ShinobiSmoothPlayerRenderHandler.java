/*
 * Shifts a player's rendered model by a dash offset and a visual step height before the player is
 * drawn, then undoes the shift afterwards. The pre handler runs at lowest priority, so it sees any
 * cancellation by other listeners. It pushes the matrix stack, translates it and records the
 * entity id. The post handler runs at highest priority and pops only for recorded ids, so pushes
 * and pops stay paired even when the pre handler returned early.
 */
package net.mcreator.iceeramen.client.movement;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public class ShinobiSmoothPlayerRenderHandler {
	/**
	 * Entity ids whose matrix stack was pushed in the pre handler; removing the id in the post
	 * handler both tests for it and forgets it in one step.
	 */
	private final Set<Integer> translatedPlayers = new HashSet<>();

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
		if (event.isCanceled() || ShinobiSmoothMovementClientHandler.isRenderSmoothingSuppressed())
			return;
		PlayerEntity player = event.getPlayer();
		boolean chidoriSmoothing = ChidoriDashClientState.isSmoothingLocalPlayer(player);
		Vector3d dashOffset = ChidoriDashClientState.getLocalPlayerRenderOffset(player, event.getPartialRenderTick());
		// While Chidori smoothing applies, the step offset is forced to zero, so only the dash
		// offset moves the model.
		double stepOffset = chidoriSmoothing ? 0.0 : ShinobiSmoothMovementClientHandler.getVisualStepYOffset(player,
				event.getPartialRenderTick());
		// Nothing is pushed when both offsets are negligible: a squared dash length below 1e-8
		// means the length is below 1e-4, and the step offset must also be below 1e-4.
		if (dashOffset.func_189985_c() < 1.0E-8 && Math.abs(stepOffset) < 0.0001)
			return;
		event.getMatrixStack().func_227860_a_();
		event.getMatrixStack().func_227861_a_(dashOffset.field_72450_a, dashOffset.field_72448_b + stepOffset,
				dashOffset.field_72449_c);
		this.translatedPlayers.add(player.func_145782_y());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void onRenderPlayerPost(RenderPlayerEvent.Post event) {
		if (this.translatedPlayers.remove(event.getPlayer().func_145782_y()))
			event.getMatrixStack().func_227865_b_();
	}
}
