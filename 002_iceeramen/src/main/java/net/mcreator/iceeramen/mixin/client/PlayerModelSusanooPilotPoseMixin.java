/*
 * Hooks the end of PlayerModel.setRotationAngles, so it runs after the normal pose has been set.
 * For players whose melee animation either Susanoo view wants suppressed, five model parts each
 * get func_217177_a called with a paired part.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mode.GroundedSusanooStageThreeView;
import net.mcreator.iceeramen.client.render.mode.SusanooPilotClientView;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerModel.class, priority = 500)
public abstract class PlayerModelSusanooPilotPoseMixin<T extends LivingEntity> {
	@Inject(method = "setRotationAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
	private void iceeramen$copySusanooCockpitPilotWear(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch,
			CallbackInfo callback) {
		// Returns early for any non-player, and for a player that neither view flags; one true
		// answer from either view is enough to go on.
		if (!(entity instanceof PlayerEntity) || (!SusanooPilotClientView.shouldSuppressPilotMeleeAnimation((PlayerEntity) entity)
				&& !GroundedSusanooStageThreeView.shouldSuppressPlayerMeleeAnimation((PlayerEntity) entity))) {
			return;
		}
		// The double cast reaches the PlayerModel this mixin is merged into.
		PlayerModel<?> model = (PlayerModel<?>) (Object) this;
		// Sync the outer wear layers to their base parts.
		model.field_178733_c.func_217177_a(model.field_178722_k);
		model.field_178731_d.func_217177_a(model.field_178721_j);
		model.field_178730_v.func_217177_a(model.field_78115_e);
		model.field_178732_b.func_217177_a(model.field_178723_h);
		model.field_178734_a.func_217177_a(model.field_178724_i);
	}
}
