/*
 * Makes an explicit server save also flush the village mission saved data, and reports failure if
 * that flush fails.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerVillageMissionSaveMixin {
    @Inject(method = "save(ZZZ)Z",
            at = @At("RETURN"),
            cancellable = true)
    private void iceeramen$finishExplicitVillageMissionSave(boolean suppressLogs, boolean flush, boolean forced,
                                                            CallbackInfoReturnable<Boolean> callback) {
        // Only forced or flushing saves trigger it; a failed mission flush turns the result to
        // false, but a vanilla false is never raised to true.
        if ((forced || flush)
                && !VillageMissionSavedData.flushForExplicitSave((MinecraftServer) (Object) this))
            callback.setReturnValue(false);
    }
}
