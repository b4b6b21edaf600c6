/*
 * Exposes a setter for Entity's onGround field, used to mark players grounded after a smoothed
 * step down.
 */
package net.mcreator.iceeramen.mixin;

import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Entity.class)
public interface EntityOnGroundAccessor {
    @Accessor("onGround")
    void iceeramen$setOnGround(boolean onGround);
}
