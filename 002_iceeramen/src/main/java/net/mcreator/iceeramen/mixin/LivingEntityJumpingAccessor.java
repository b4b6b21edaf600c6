/*
 * Accessor mixin that exposes LivingEntity's isJumping field as iceeramen$isJumping(); it declares
 * no setter, so the field can only be read.
 */
package net.mcreator.iceeramen.mixin;

import net.minecraft.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityJumpingAccessor {
	@Accessor("isJumping")
	boolean iceeramen$isJumping();
}
