/*
 * Cancels vanilla entity rendering at the head of renderEntityStatic when the entity, or the
 * entity returned by its func_184187_bx, is an AnimalSummonEntity whose cloaked() is true, so that
 * entity is not drawn.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRendererManager.class)
public abstract class AnimalCloakRenderMixin {
    @Inject(method = "renderEntityStatic", at = @At("HEAD"), cancellable = true)
    private void iceeramen$hideAnimalCloak(Entity entity, double x, double y, double z, float yaw,
            float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffers, int packedLight,
            CallbackInfo ci) {
        // A non-summon entity falls back to func_184187_bx. If that returns null, the instanceof
        // check below fails and rendering goes ahead.
        Entity beast = entity instanceof AnimalSummonEntity ? entity : entity.func_184187_bx();
        if (beast instanceof AnimalSummonEntity && ((AnimalSummonEntity) beast).cloaked())
            ci.cancel();
    }
}
