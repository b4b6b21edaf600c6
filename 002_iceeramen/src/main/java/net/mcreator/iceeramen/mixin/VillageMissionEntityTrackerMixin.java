/*
 * Lets the mission systems hide an entity from individual players by filtering the server's
 * per-entity tracking update. Before vanilla updateTrackingState runs, a player who is not yet in
 * field_219406_f and is beyond the view bound is left to vanilla. For anyone else,
 * VillageMissionEngine, ClanMissionSystem and NpcEncounterPrivacy must all allow tracking of
 * field_219403_c, or the update is cancelled. On a refusal, a player already in the set is removed
 * from it and passed to func_219454_a on field_219402_b before the cancel.
 */
package net.mcreator.iceeramen.mixin;

import java.util.Set;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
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

    @Shadow
    @Final
    private Entity field_219403_c;
    @Shadow
    @Final
    private TrackedEntity field_219402_b;
    @Shadow
    @Final
    private Set<ServerPlayerEntity> field_219406_f;

    @Inject(method = "updateTrackingState(Lnet/minecraft/entity/player/ServerPlayerEntity;)V", at = @At("HEAD"), cancellable = true)
    private void iceeramen$filterVillageMissionTracking(ServerPlayerEntity player, CallbackInfo ci) {
        // Far-away newcomers skip the three checks, and vanilla still runs for them because
        // nothing is cancelled.
        if (player != null && !this.field_219406_f.contains(player) && this.iceeramen$beyondViewBound(player)) {
            return;
        }
        if (VillageMissionEngine.canTrack(player, this.field_219403_c) && ClanMissionSystem.canTrack(player, this.field_219403_c) && NpcEncounterPrivacy.canTrack(player, this.field_219403_c)) {
            return;
        }
        if (this.field_219406_f.remove(player)) {
            this.field_219402_b.func_219454_a(player);
        }
        ci.cancel();
    }

    private boolean iceeramen$beyondViewBound(ServerPlayerEntity player) {
        if (player.field_71133_b == null) {
            return false;
        }
        // The bound is func_72395_o() + 2 times 16 blocks, tested on X and Z separately; a value
        // of 10 gives 12 * 16 = 192 blocks. With no server reference, the player is never treated
        // as beyond it.
        double maxDistance = (player.field_71133_b.func_184103_al().func_72395_o() + 2) * 16.0;
        return Math.abs(player.func_226277_ct_() - this.field_219403_c.func_226277_ct_()) > maxDistance || Math.abs(player.func_226281_cx_() - this.field_219403_c.func_226281_cx_()) > maxDistance;
    }
}
