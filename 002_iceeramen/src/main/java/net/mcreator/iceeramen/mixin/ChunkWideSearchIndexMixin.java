/*
 * Hooks the end of Chunk.addEntity and Chunk.removeEntityAtIndex so that WideEntitySearch hears
 * about each entity a chunk lists or unlists. Both hooks run at TAIL, after the chunk's own code
 * has finished, and the removal's index argument is not used.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.WideEntitySearch;
import net.minecraft.entity.Entity;
import net.minecraft.world.chunk.Chunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Chunk.class)
public abstract class ChunkWideSearchIndexMixin {
	@Inject(method = "addEntity(Lnet/minecraft/entity/Entity;)V", at = @At("TAIL"))
	private void iceeramen$indexListedEntity(Entity entity, CallbackInfo ci) {
		WideEntitySearch.onPlacementChanged(entity);
	}

	@Inject(method = "removeEntityAtIndex(Lnet/minecraft/entity/Entity;I)V", at = @At("TAIL"))
	private void iceeramen$unindexListedEntity(Entity entity, int index, CallbackInfo ci) {
		WideEntitySearch.onUnlisted(entity);
	}
}
