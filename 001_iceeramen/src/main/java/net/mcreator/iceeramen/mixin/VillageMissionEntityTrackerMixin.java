/*
 * Lets the village mission and clan mission systems hide an entity from particular players. Before
 * the server's per-entity tracker updates a viewer, both systems must allow that viewer to see the
 * entity. If either refuses, a viewer already in the tracking set is dropped, the tracked-entity
 * object is given that viewer, and the vanilla update is skipped.
 */
package net.mcreator.iceeramen.mixin;

import java.util.Set;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.TrackedEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.server.ChunkManager$EntityTracker")
public abstract class VillageMissionEntityTrackerMixin {
	@Shadow @Final private Entity field_219403_c;
	@Shadow @Final private TrackedEntity field_219402_b;
	@Shadow @Final private Set<ServerPlayerEntity> field_219406_f;

	@Inject(method = "updateTrackingState(Lnet/minecraft/entity/player/ServerPlayerEntity;)V", at = @At("HEAD"), cancellable = true)
	private void iceeramen$filterVillageMissionTracking(ServerPlayerEntity viewer, CallbackInfo callback) {
		if (VillageMissionEngine.canTrack(viewer, field_219403_c) && ClanMissionSystem.canTrack(viewer, field_219403_c))
			return;
		// remove returns true only when the viewer was being tracked, so the tracked-entity call
		// runs once per drop and never for a viewer who was not in the set.
		if (field_219406_f.remove(viewer))
			field_219402_b.func_219454_a(viewer);
		callback.cancel();
	}
}
