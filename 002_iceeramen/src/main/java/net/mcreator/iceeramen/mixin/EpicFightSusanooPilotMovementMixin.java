/*
 * For players who are locked Susanoo pilots, movement in Epic Fight's action animation is bent
 * toward the SusanooPilotEntity that findLinkedProxy returns: an owned proxy near the player that
 * passes its checks. Root-motion displacement goes to that proxy instead of the player. The
 * player's base speed is rescaled by the proxy's speed ratio. Without a proxy, both fall back to
 * the normal values. SusanooPilotEntityPatch instances convert coordinates with their root-motion
 * matrix, and pilot entities themselves never pass movement validation.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.compat.epicfight.EpicFightSusanooPilotCompat;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Routes Epic Fight action root motion of a locked Susanoo pilot through its linked Susanoo entity
 * instead of moving the player directly.
 */
@Mixin(targets = "yesman.epicfight.api.animation.types.ActionAnimation", remap = false)
public abstract class EpicFightSusanooPilotMovementMixin {

  /**
   * Skips Epic Fight's movement validation for Susanoo pilot entities so that delayed client root
   * motion is not replayed on them.
   */
  @Inject(method = "validateMovement(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lyesman/epicfight/api/animation/types/DynamicAnimation;)Z", at = @At("HEAD"), cancellable = true, require = 1)
  private void iceeramen$suppressDelayedClientProxyRootReplay(final LivingEntityPatch<?> entityPatch, final DynamicAnimation animation,
      final CallbackInfoReturnable<Boolean> callback) {
    // A null patch gives a null entity, which fails the instanceof test, so validation runs as
    // normal.
    final Entity original = entityPatch == null ? null : entityPatch.getOriginal();
    if (original instanceof SusanooPilotEntity)
      callback.setReturnValue(false);
  }

  @Redirect(method = "move(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lyesman/epicfight/api/animation/types/DynamicAnimation;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/LivingEntity;move(Lnet/minecraft/entity/MoverType;Lnet/minecraft/util/math/vector/Vector3d;)V", remap = true), require = 1)
  private void iceeramen$routeCockpitRootTranslation(final LivingEntity movingEntity, final MoverType moverType, final Vector3d displacement) {
    // Only players can be locked pilots, so any other entity gets the same mover type and
    // displacement passed straight through.
    if (!(movingEntity instanceof PlayerEntity)) {
      movingEntity.func_213315_a(moverType, displacement);
      return;
    }

    final SusanooPilotEntity proxy = findLinkedProxy((PlayerEntity) movingEntity);
    if (proxy != null) {
      // When a proxy exists, the player is never moved here. The displacement goes to the proxy
      // only when the proxy can predict local action movement; otherwise it is dropped for this
      // call.
      if (proxy.canPredictLocalActionMovement())
        proxy.applyPredictedActionDisplacement(moverType, displacement);
    } else {
      movingEntity.func_213315_a(moverType, displacement);
    }
  }

  /**
   * For a locked pilot, scales the player's base movement speed by the ratio of the Susanoo body's
   * current to base movement speed instead of using the player's own current speed.
   */
  @Redirect(method = "move(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lyesman/epicfight/api/animation/types/DynamicAnimation;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/ai/attributes/ModifiableAttributeInstance;getValue()D", remap = true), require = 1)
  private double iceeramen$useSusanooBodySpeedRatio(final ModifiableAttributeInstance speed, final LivingEntityPatch<?> entityPatch, final DynamicAnimation animation) {
    final Entity original = entityPatch == null ? null : entityPatch.getOriginal();
    if (original instanceof PlayerEntity) {
      final SusanooPilotEntity proxy = findLinkedProxy((PlayerEntity) original);
      if (proxy != null) {
        ModifiableAttributeInstance body = proxy.func_110148_a(Attributes.field_233821_d_);
        // A missing body attribute or a non-positive func_111125_b gives a ratio of 1.0, which
        // avoids dividing by zero. Example: body values of 0.3 over 0.1 give a ratio of 3.0, so a
        // player func_111125_b of 0.1 returns 0.3.
        double ratio = body == null || body.func_111125_b() <= 0.0D ? 1.0D : body.func_111126_e() / body.func_111125_b();
        return speed.func_111125_b() * ratio;
      }
    }
    // Non-players, and players without a linked proxy, get speed.func_111126_e() with no ratio
    // applied.
    return speed.func_111126_e();
  }

  /**
   * Uses the Susanoo patch's root-motion matrix instead of its scaled model matrix when converting
   * animation coordinates.
   */
  @Redirect(method = "getCoordVector(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lyesman/epicfight/api/animation/types/DynamicAnimation;)Lyesman/epicfight/api/utils/math/Vec3f;", at = @At(value = "INVOKE", target = "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;getModelMatrix(F)Lyesman/epicfight/api/utils/math/OpenMatrix4f;"), require = 1)
  private OpenMatrix4f iceeramen$useUnscaledSusanooRootMotionMatrix(final LivingEntityPatch<?> entityPatch, final float partialTicks) {
    if (entityPatch instanceof EpicFightSusanooPilotCompat.SusanooPilotEntityPatch)
      return ((EpicFightSusanooPilotCompat.SusanooPilotEntityPatch) entityPatch).getRootMotionMatrix(partialTicks);
    // Every other patch type keeps the matrix from getModelMatrix.
    return entityPatch.getModelMatrix(partialTicks);
  }

  private SusanooPilotEntity findLinkedProxy(final PlayerEntity player) {
    // A null player or world, or a player who is not a locked pilot, yields null, which every
    // caller treats as having no proxy.
    if (player == null || player.field_70170_p == null || !SusanooPilotLifecycle.isLockedPilot(player))
      return null;
    // The search box is built from the player's box with a 16.0 margin, so a proxy outside it is
    // not found.
    final AxisAlignedBB search = player.func_174813_aQ().func_186662_g(16.0D);
    // A candidate must be non-null, pass func_70089_S, have field_70128_L false and list the
    // player's UUID as owner. The first match in the returned list is used; no match gives null.
    return player.field_70170_p.func_175647_a(SusanooPilotEntity.class, search, proxy -> proxy != null && proxy.func_70089_S() && !proxy.field_70128_L
        && player.func_110124_au().equals(proxy.getOwnerUuid())).stream().findFirst().orElse(null);
  }
}
