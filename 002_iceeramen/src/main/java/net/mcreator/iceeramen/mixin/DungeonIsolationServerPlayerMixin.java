package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraft.entity.player.ServerPlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Attributes everything that runs inside a player's {@code playerTick} to that player's dungeon scope,
 * entered at the start of the tick and exited at its end.
 */
@Mixin(ServerPlayerEntity.class)
public abstract class DungeonIsolationServerPlayerMixin {

    /**
     * There is no isActive() guard here or at RETURN. An enterEntity call on every player tick is
     * always matched by an exitEntity call.
     */
    @Inject(method = "playerTick", at = @At("HEAD"))
    private void iceeramen$enterPlayerTick(CallbackInfo callback) {
        DungeonIsolation.enterEntity((ServerPlayerEntity) (Object) this);
    }

    @Inject(method = "playerTick", at = @At("RETURN"))
    private void iceeramen$exitPlayerTick(CallbackInfo callback) {
        DungeonIsolation.exitEntity();
    }
}
