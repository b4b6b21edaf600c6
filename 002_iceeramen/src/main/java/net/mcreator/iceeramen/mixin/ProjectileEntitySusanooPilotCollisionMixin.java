/*
 * Adjusts which entities a projectile can hit and which entity an impact lands on. Candidates
 * rejected by JutsuCollisionRules are refused before any vanilla test. Entities that are not
 * normally collidable are admitted when MultipartCombatTargets marks them as anatomical
 * recipients. Each entity hit result is rewritten by MultipartCombatTargets before onEntityHit
 * receives it.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.JutsuCollisionRules;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.minecraft.entity.Entity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.math.EntityRayTraceResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ProjectileEntity.class)
public abstract class ProjectileEntitySusanooPilotCollisionMixin {
	@Redirect(method = "func_230298_a_",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/entity/Entity;canBeCollidedWith()Z"))
	private boolean iceeramen$admitAuthorizedAnatomy(final Entity candidate) {
		// The vanilla collidable test runs first, and the anatomical check only widens the set.
		return candidate.func_70067_L() || MultipartCombatTargets.isAnatomicalFilterRecipient(candidate);
	}

	@ModifyArg(method = "onImpact",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/entity/projectile/ProjectileEntity;onEntityHit(Lnet/minecraft/util/math/EntityRayTraceResult;)V"),
			index = 0)
	private EntityRayTraceResult iceeramen$resolveBodyImpact(final EntityRayTraceResult hit) {
		// The rewritten result is what onEntityHit receives, so impact handling sees the resolved
		// entity, not the raw ray-trace hit.
		return MultipartCombatTargets.resolveImpact(hit, (Entity) (Object) this);
	}

	@Inject(method = "func_230298_a_", at = @At("HEAD"), cancellable = true)
	private void iceeramen$ignoreOwningPilotProxy(final Entity candidate, final CallbackInfoReturnable<Boolean> callback) {
		final ProjectileEntity projectile = (ProjectileEntity) (Object) this;
		// Runs at the method head, before the collidable test above, so a skip from the collision
		// rules wins over admission.
		if (JutsuCollisionRules.shouldSkipDirectTarget(projectile, candidate))
			callback.setReturnValue(false);
	}
}
