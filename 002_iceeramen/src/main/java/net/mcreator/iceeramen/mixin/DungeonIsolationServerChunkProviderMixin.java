/*
 * Offers each markBlockChanged call to DungeonIsolation.redirectBlockChange, with this provider's
 * world and the changed position, and cancels the vanilla broadcast when that call returns true.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerChunkProvider;
import net.minecraft.world.server.ServerWorld;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets dungeon isolation take over a block-change broadcast; the vanilla broadcast is skipped when it
 * does. Gated on {@link DungeonIsolation#isActive()}.
 */
@Mixin(ServerChunkProvider.class)
public abstract class DungeonIsolationServerChunkProviderMixin {

    /**
     * The provider's own world, passed to redirectBlockChange so it can tell which world the block
     * change happened in.
     */
    @Shadow
    @Final
    public ServerWorld field_73251_h;

    @Inject(method = "markBlockChanged", at = @At("HEAD"), cancellable = true)
    private void iceeramen$privateBlockChange(BlockPos pos, CallbackInfo callback) {
        // redirectBlockChange runs only while isolation is active, and a false result lets the
        // vanilla markBlockChanged proceed as normal.
        if (DungeonIsolation.isActive() && DungeonIsolation.redirectBlockChange(this.field_73251_h, pos))
            callback.cancel();
    }
}
