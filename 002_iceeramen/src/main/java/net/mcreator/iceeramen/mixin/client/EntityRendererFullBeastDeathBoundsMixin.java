/*
 * Replaces the vanilla visibility test for one case only: a client player whose tailed-beast form
 * state is at stage 4, is running action 4, and for whom func_70089_S() is false. For that player,
 * culling follows the rig's sampled body bounds in world space instead of the entity's own box.
 * Every other entity falls through to the normal shouldRender.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mode.TailedBeastFormClientState;
import net.mcreator.iceeramen.client.render.mode.TailedBeastFormRenderer;
import net.mcreator.iceeramen.systems.jutsu.AnimalModelGeometry;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastRig;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public abstract class EntityRendererFullBeastDeathBoundsMixin {
	@Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
	private void iceeramen$terminalAnatomyBounds(Entity entity, ClippingHelper camera, double x, double y, double z,
			CallbackInfoReturnable<Boolean> cir) {
		if (!(entity instanceof AbstractClientPlayerEntity))
			return;
		AbstractClientPlayerEntity player = (AbstractClientPlayerEntity) entity;
		TailedBeastFormClientState.State state = TailedBeastFormClientState.get(player);
		if (state == null || state.form.stage != 4 || state.action != 4 || player.func_70089_S())
			return;
		FullTailedBeastRig rig = FullTailedBeastRig.of(state.beastId);
		// The rig is sampled at the ticks elapsed since state.actionTick. The result is placed at
		// the player's position and turned by TailedBeastFormRenderer's facing yaw.
		AxisAlignedBB bounds = AnimalModelGeometry.toWorld(rig.bodyBounds(
				rig.sample(state.action, 0, player.field_70170_p.func_82737_E() - state.actionTick, "idle", 0)),
				player.func_213303_ch(), 1, TailedBeastFormRenderer.facingYaw(player, 1), 0, 0);
		// Rendering needs func_70092_e below 192 * 192 (36864) and the bounds, grown by 2 on each
		// side, inside the camera frustum.
		cir.setReturnValue(player.func_70092_e(x, y, z) < 192 * 192D
				&& camera.func_228957_a_(bounds.func_186662_g(2)));
	}
}
