/*
 * Mixin generates a getter for Explosion's size field; cast an Explosion to this interface to read
 * it.
 */
package net.mcreator.iceeramen.mixin;

import net.minecraft.world.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes an explosion's size. */
@Mixin(Explosion.class)
public interface ExplosionSizeAccessor {
  @Accessor("size")
  float iceeramen$getExplosionSize();
}
