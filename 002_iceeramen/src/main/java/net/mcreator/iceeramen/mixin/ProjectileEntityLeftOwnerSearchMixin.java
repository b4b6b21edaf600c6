/*
 * Replaces the projectile check for having left its owner, for Phoenix Flower projectiles, with
 * WideEntitySearch's version. Other projectiles keep the vanilla check.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.PhoenixFlowerProjectiles;
import net.mcreator.iceeramen.systems.jutsu.WideEntitySearch;
import net.minecraft.entity.projectile.ProjectileEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ProjectileEntity.class)
public abstract class ProjectileEntityLeftOwnerSearchMixin {

	@Inject(method = "func_234615_h_()Z", at = @At("HEAD"), cancellable = true)
	private void iceeramen$phoenixLeftOwnerCheck(final CallbackInfoReturnable<Boolean> cir) {
		ProjectileEntity projectile = (ProjectileEntity) (Object) this;
		// Applied only in the server world; on the client the vanilla check runs even for Phoenix
		// Flower projectiles.
		if (projectile instanceof PhoenixFlowerProjectiles.PhoenixFlowerProjectile && !projectile.field_70170_p.field_72995_K)
			cir.setReturnValue(WideEntitySearch.hasLeftOwner(projectile));
	}
}
